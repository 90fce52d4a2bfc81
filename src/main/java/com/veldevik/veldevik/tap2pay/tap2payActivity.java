/*
 * Collects an amount, a party number and an optional note, then posts them as a payment request
 * for the account named in the launching intent. On success it opens that account's payments list.
 * onCreate reads the intent extras, loads the saved API token and wires the save button. The click
 * handler validates the inputs, hides the form behind a progress bar and starts SendPaymentTask,
 * which posts on a background thread. Its onPostExecute then runs on the main thread and either
 * moves on to the payments list or shows the server's reply and brings the form back.
 */
package com.veldevik.veldevik.tap2pay;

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

import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

public class tap2payActivity extends AppCompatActivity {


    EditText reasonEdit;
    EditText amountEdit;
    EditText numberEdit;
    ProgressBar progressBar;
    TextView codeView;
    String createdBy;

    ScrollView scrollView;

    private String token;

    Button saveButton;
    EncryptedPreferences tokenStore;
    /**
     * The login name, used below as the password that opens the encrypted preference store holding
     * the token.
     */
    String storeKey;

    Map<String,String > fields = new HashMap<>();
    NetworkChecker connectivityChecker;
    ApiClient apiClient;
    SendPaymentTask sendTask;
    Calendar calendar  = Calendar.getInstance();

    Map<String,String > cache = new HashMap<>();
    Map<String,String> tempMap = new HashMap<>();

    String callbackHost;
    String collectionKey;
    String amountText;
    String numberText;
    String reasonText;
    Bundle extras;
    /**
     * Connectivity as checked once in onCreate. The click handler reads this value and does not
     * check again.
     */
    Boolean online = false;
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        // Lets the user dismiss the screen with a slide gesture, using the Slidr library.
        Slidr.attach(this);
        // Keeps the soft keyboard hidden when the window gains focus, together with the clearFocus
        // calls below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if  (getSupportActionBar()!= null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
             getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        connectivityChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        online = connectivityChecker.isConnected();
        storeKey = UserPrefs.getLoginName(this);
        // The token is read under the key "PP_TOKEN", with the login name as the encryption
        // password, and defaults to empty when absent.
        tokenStore = new EncryptedPreferences.Builder(this).withEncryptionPassword(storeKey).build();
        token = tokenStore.getString("PP_TOKEN", "");

        saveButton = findViewById(R.id.btnSave);
        numberEdit = findViewById(R.id.editNumber);
        numberEdit.clearFocus();
        amountEdit = findViewById(R.id.editAmount);
        amountEdit.clearFocus();
        reasonEdit  = findViewById(R.id.editReason);
        reasonEdit.clearFocus();
        codeView = findViewById(R.id.textViewCode);

        this.extras = getIntent().getExtras();
        // These are the same three keys tap2payListActivity puts on its item click intent. Without
        // extras the values stay null, and the title below then shows "null".
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");

        }
        //customize action bar title
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("Send Payment to: \n"+callbackHost);


        Calendar c = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dt.format(c.getTime());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                amountText = amountEdit.getText().toString();
                numberText = numberEdit.getText().toString();
                reasonText = reasonEdit.getText().toString();


                hideKeyboard(tap2payActivity.this);
                // Both checks run, so each empty field shows its own error. When both are empty,
                // focus lands on numberEdit because it is checked later.
                boolean cancel = false;
                View focusView = null;


                // Amount and number are required.
                if (TextUtils.isEmpty(amountText)) {
                    amountEdit.setError(getString(R.string.error_field_required));
                    focusView = amountEdit;
                    cancel = true;
                }
                if (TextUtils.isEmpty(numberText)) {
                    numberEdit.setError(getString(R.string.error_field_required));
                    focusView = numberEdit;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // When offline, an alert is shown, the form stays visible and no request is
                    // made.
                    if ( !online) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }else{
                        // The number is sent under partyId and the reason under payeeNote, and an
                        // empty reason is still included.
                        JSONObject fields = new JSONObject();

                        try {

                            fields.put("amount", amountText);
                            fields.put("partyId", numberText);
                            fields.put("payeeNote", reasonText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The form stays hidden and the spinner shown until onPostExecute or
                        // onCancelled swaps them back.
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        sendTask = new SendPaymentTask(fields);
                        sendTask.execute((Void) null);


                    }

                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * As an inner class it reads createdBy, token and the views of the activity that started it,
     * and the activity tracks the running task through sendTask.
     */
    public class SendPaymentTask extends AsyncTask<Void, Void, String> {


        private  JSONObject payload;

        SendPaymentTask(JSONObject payload) {

            this.payload = payload;
        }


        @Override
        protected String doInBackground(Void... params) {

            // Runs off the main thread, and the reply string goes to onPostExecute whatever it
            // contains. The path ends with createdBy taken from the intent extras.
            return apiClient.post(payload, "collections/merchant_mobile_requests/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String output) {
            // Cleared so that sendTask refers only to a task that is still running.
            sendTask = null;

            // Only a JSON reply whose "status" is "success" in any letter case counts as paid, not
            // a failure message that merely contains the word. Every other response, including
            // ones with "incorrect", is shown raw as an error toast.
            String status = ApiClient.status(output);
            if("success".equalsIgnoreCase(status)){
                Toasty.success(getApplicationContext(), "Payment Success", Toast.LENGTH_LONG, true).show();
                Intent i = new Intent(tap2payActivity.this, tap2payListActivityPayments.class);
                i.putExtra("collection_key", collectionKey);
                i.putExtra("created_by", createdBy);
                i.putExtra("callback_host", callbackHost);
                // If a payments-list instance already sits in the back stack, the activities above
                // it are closed, and finish() below also removes this form.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();

            }else if (output.toLowerCase().contains("incorrect")){
                Toasty.error(getApplicationContext(), output, Toast.LENGTH_LONG, true).show();

            }else {
                Toasty.error(getApplicationContext(), output, Toast.LENGTH_LONG, true).show();

            }

            // Restores the form after a failed reply. On success this also runs, but the activity
            // is already finishing.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onCancelled() {
            // On cancel the form comes back with its inputs unchanged.
            sendTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }


}
