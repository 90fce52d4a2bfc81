/*
 * Builds a payment request from an amount, a party ID and an optional note, and posts it as JSON
 * through ApiClient on a background AsyncTask. The request is signed with a token read from
 * encrypted preferences, whose password is the logged-in name. The intent extras supply
 * created_by, the last path segment of the endpoint, and callback_host, shown in the title. While
 * the task runs the form is hidden behind a progress bar. Both onPostExecute and onCancelled
 * restore the form and clear saveTask.
 */
package com.veldevik.veldevik.userdashboard;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.dmoral.toasty.Toasty;
import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class userdashboardActivity extends AppCompatActivity {
    /**
     * Holds the running request task, or null when none is in flight.
     */
    SaveRequestTask saveTask;
    NetworkChecker connectivity;
    Map<String, String> pendingValues = new HashMap<String, String>();
    ApiClient apiClient;
    ScrollView scrollView;
    ProgressBar progressBar;
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    String prefsName;
    private String token;
    /**
     * Set once in onCreate. The submit handler reads this snapshot rather than checking the
     * network again on each tap.
     */
    Boolean connected = false;
    Bundle extras;
    /**
     * Filled from the intent extras in onCreate and left null when the intent has none.
     */
    String collectionKey,callbackHost,createdBy;
    Calendar calendar = Calendar.getInstance();
    EditText amountInput,numberInput,reasonInput;
    TextView codeLabel;
    String amount,partyId,payeeNote;
    Button submitButton;
    Map<String, String> requestParams = new HashMap<String, String>();
    Map<String, String> requestHeaders = new HashMap<String, String>();
    /**
     * Hides the soft keyboard for whichever view of the activity currently holds focus, if any.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        Slidr.attach(this);
        // Together with the clearFocus calls below, this keeps the keyboard closed when the screen
        // opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        connectivity = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        connected = connectivity.isConnected();
        prefsName = UserPrefs.getLoginName(userdashboardActivity.this);
        // The encryption password is the login name, so the token read next comes from that user's
        // store.
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(userdashboardActivity.this).withEncryptionPassword(prefsName).build();
        // Falls back to an empty string when no token has been saved.
        token = prefs.getString("PP_TOKEN", "");
        submitButton = findViewById(R.id.btnSave);
        numberInput = findViewById(R.id.editNumber);
        numberInput.clearFocus();
        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();
        codeLabel = findViewById(R.id.textViewCode);

        extras = getIntent().getExtras();
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");
        }
        // When the intent has no extras, callbackHost is still null here and the title reads "Send
        // Payment to: " followed by "null".
        actionbar.setTitle("Send Payment to: \n" + callbackHost);
        actionbar.show();

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = amountInput.getText().toString();
                partyId = numberInput.getText().toString();
                payeeNote = reasonInput.getText().toString();
                hideKeyboard(userdashboardActivity.this);
                View focusView = null;
                boolean cancel = false;
                // Both required fields are checked, so both can show an error at once. Focus goes
                // to the last failing check: if the amount and the number are both empty, the
                // number field gets focus.
                if (TextUtils.isEmpty(amount)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                }
                if (TextUtils.isEmpty(partyId)) {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Returns before the JSON is built or the progress bar is shown, so the form
                    // stays usable.
                    if (!connected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // The note is optional and is sent as an empty string when blank.
                    JSONObject paramData = new JSONObject();
                    try {
                        paramData.put("amount", amount);
                        paramData.put("partyId", partyId);
                        paramData.put("payeeNote", payeeNote);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Swaps the form for the progress bar while the request runs. The task's
                    // completion or cancellation callbacks swap them back.
                    progressBar.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    saveTask = new SaveRequestTask(paramData);
                    // The task takes no real input; the single null argument only satisfies the
                    // Void varargs.
                    saveTask.execute((Void) null);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's home button is handled, and it closes this screen. Other items fall
        // through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public class SaveRequestTask extends AsyncTask<Void, Void, String> {
        JSONObject paramData;

        SaveRequestTask(JSONObject paramData) {
            this.paramData = paramData;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread. The path is the merchant request endpoint followed by the
            // created_by extra.
            String response = apiClient.post(paramData, "collections/merchant_mobile_requests/" + createdBy, token);
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            saveTask = null;
            Toast toast;
            // A case-insensitive substring test on the raw response: "success" anywhere in it
            // gives a fixed success message. Any other response is shown as-is in an error toast.
            if (response.toLowerCase().contains("success")) {
              toast = Toasty.success(getApplicationContext(), "Request Success", Toast.LENGTH_LONG, true);
            }else if (response.toLowerCase().contains("incorrect")) {
                toast = Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true);
            }else {
                toast = Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true);
            }

            toast.show();
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // Restores the form without a toast, because no response arrived.
            saveTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
