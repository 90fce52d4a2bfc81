/*
 * Lets the user enter an amount, a party id and a note, then posts them as a payment request for
 * the id passed in the launching Intent. onCreate wires the views, loads the stored token from
 * encrypted preferences keyed by the login name and reads the id extra. The submit button
 * validates the fields and starts RequestPaymentTask, which posts on a background thread. Its
 * onPostExecute either returns to the list screen on success or shows the server's reply as an
 * error. The progress bar and the form's scroll view are toggled as a pair, so only one is visible
 * at a time.
 */
package com.veldevik.veldevik.businesscollections;

import android.app.Activity;
import android.content.Intent;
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

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating a payment request (Request2Pay) for a business.
 */
public class businesscollectionsActivity extends AppCompatActivity{

    String requestId;
    String partyId;
    String payeeNote;
    String amount;

    EncryptedPreferences tokenStore;
    String userKey;
    TextView codeView;
    Bundle extras;
    RequestPaymentTask submitTask;
    /**
     * Set once in onCreate; the submit handler reads this stored value and does not check
     * connectivity again.
     */
    Boolean isOnline = false;
    EditText reasonField;
    EditText amountField;
    EditText numberField;
    Button submitButton;
    NetworkChecker connectivityChecker;
    Calendar calendar = Calendar.getInstance();
    Map<String,String> pendingValues = new HashMap<>();
    ProgressBar progressBar;
    ScrollView scrollView;
    ApiClient apiClient;
    Map<String,String> extraParams = new HashMap<>();
    private String token;
    Map<String, String> extraValues = new HashMap<>();



    /**
     * Can be called for any activity; when nothing has focus, a throwaway View is created so there
     * is still a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestpayment);

        Slidr.attach(this);

        // Keeps the soft keyboard closed when the screen opens, together with the clearFocus calls
        // on the fields below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        isOnline = connectivityChecker.isConnected();
        // get token

        userKey = UserPrefs.getLoginName(this);
        // The preferences are decrypted with the login name as the password, so the token lookup
        // depends on UserPrefs returning the same name that was used when the token was saved.
        tokenStore = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userKey)
                .build();

        // Falls back to an empty token when none is stored; the request is still sent with it.
        token = tokenStore.getString("PP_TOKEN", "");

        submitButton = findViewById(R.id.btnSave);
        numberField = findViewById(R.id.editNumber);
        numberField.clearFocus();
        amountField = findViewById(R.id.editAmount);
        amountField.clearFocus();
        reasonField = findViewById(R.id.editReason);
        reasonField.clearFocus();

        codeView = findViewById(R.id.textViewCode);

        extras = getIntent().getExtras();
        // requestId is set only when the launching Intent carries an "id" extra; it is appended to
        // the post URL and handed back to the list screen on success.
        if (extras != null) {
            requestId = (String) extras.get("id");
        }

        actionBar.setTitle("Create Request2Pay");
        actionBar.show();

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String pub_date = sdf.format(cal.getTime());

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                amount = amountField.getText().toString();
                partyId = numberField.getText().toString();
                payeeNote = reasonField.getText().toString();

                hideKeyboard(businesscollectionsActivity.this);

                // Both required fields are checked before acting, so every empty field gets its
                // error. focusView ends on the last failing check: with amount and party id both
                // empty, the cursor goes to the party id field.
                View focusView = null;
                boolean cancel = false;
                if (TextUtils.isEmpty(amount)){
                    amountField.setError(getString(R.string.error_field_required));
                    focusView = amountField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(partyId)){
                    numberField.setError(getString(R.string.error_field_required));
                    focusView = numberField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't send the request and focus the
                    // form field with an error.
                    focusView.requestFocus();
                }else {


                if (!isOnline) {
                    // notify user
                    apiClient.showAlert("Internet Connection", "Internet is Required!");
                } else {
                    // The typed strings are sent unchanged; the note may be empty, because only
                    // amount and party id are required.
                    JSONObject jsonParams = new JSONObject();
                    try {
                        jsonParams.put("amount", amount);
                        jsonParams.put("partyId", partyId);
                        jsonParams.put("payeeNote", payeeNote);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hides the form while the request runs, so it cannot be submitted again until
                    // onPostExecute or onCancelled shows it.
                    progressBar.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    submitTask = new RequestPaymentTask(jsonParams);
                    submitTask.execute((Void) null);
                }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here, and it closes the screen; every other item
        // goes to the superclass.
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the request body off the UI thread, reading requestId, token and apiClient from the
     * enclosing activity, so onCreate must have set them before execute.
     */
    public class RequestPaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        RequestPaymentTask(JSONObject body) {
            requestBody = body;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The target path ends with the request id read from the Intent in onCreate.
            String url = "collections/merchant_mobile_requests/" + requestId;
            return apiClient.post(requestBody, url, token);
        }

        @Override
        protected void onPostExecute(String jsonStatus) {

            // Clearing the reference records that no submission is in flight.
            submitTask = null;

            // The reply is classified by case-insensitive substring: any reply containing
            // "success" counts as success, whatever else it says.
            if (jsonStatus.toLowerCase().contains("success")) {
                Toasty.success(getApplicationContext(), "Payment Success", Toast.LENGTH_LONG, true).show();
                Intent listIntent = new Intent(businesscollectionsActivity.this, businesscollectionsListActivity.class);
                // CLEAR_TOP returns to an existing list screen below this one and drops the
                // screens above it; the id extra lets the list keep offering the same request id.
                listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listIntent.putExtra("id", requestId);
                startActivity(listIntent);
                finish();
            }else if (jsonStatus.toLowerCase().contains("incorrect")){
                Toasty.error(getApplicationContext(), jsonStatus, Toast.LENGTH_LONG, true).show();
            } else {
                Toasty.error(getApplicationContext(), jsonStatus, Toast.LENGTH_LONG, true).show();
            }
            // Restores the form after an error reply so the user can correct it and resubmit; on
            // success the activity is already finishing.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // On cancellation the same view state is restored as after a reply, so the form
            // becomes usable again.
            submitTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

}
