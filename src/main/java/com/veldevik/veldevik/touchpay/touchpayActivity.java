/*
 * Collects an amount, a party number and an optional note, sends them as a new payment request
 * and, on success, opens the request list. onCreate reads the stored auth token and checks
 * connectivity once. The button handler validates the fields, builds a JSON body and starts
 * CreateRequestTask. The task posts the body off the UI thread, and onPostExecute judges the
 * outcome from the reply text. While a request is in flight the form is hidden behind a progress
 * bar, and both completion paths show the form again.
 */
package com.veldevik.veldevik.touchpay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.dmoral.toasty.Toasty;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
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

public class touchpayActivity extends AppCompatActivity {

    ApiClient apiClient;
    private String authToken;
    Calendar calendar = Calendar.getInstance();
    TextView codeView;
    String accountId;
    EncryptedPreferences securePrefs;
    Button sendButton;
    ProgressBar progressBar;
    ScrollView scrollView;
    Boolean isOnline = false;
    NetworkChecker connectionChecker;
    Map<String, String> requestParams = new HashMap<>();

    EditText amountField, reasonField, numberField;
    String amountText, partyNumber, reasonText;

    Map<String, String> statusCache = new HashMap<>();
    Map<String, String> pendingCache = new HashMap<>();

    /**
     * Holds the running request task; it is set when a send starts and cleared when the task
     * finishes or is cancelled.
     */
    CreateRequestTask pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        Slidr.attach(this);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Initialize Progress Bar
        progressBar = findViewById(R.id.progressBid1);

        // Initialize Scroll View
        scrollView = findViewById(R.id.scrollViewbid);


        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);
        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);

        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Connectivity is sampled only here, so a connection lost or regained after the screen
        // opens does not change what the send button does.
        isOnline = connectionChecker.isConnected();

        accountId = UserPrefs.getLoginName(this);
        // The encrypted preferences are opened with the login name as the password, so the token
        // read next comes from that account's store; an absent entry gives an empty token.
        securePrefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(accountId).build();
        authToken = securePrefs.getString("PP_TOKEN", "");

        sendButton = findViewById(R.id.btnSave);
        numberField = findViewById(R.id.editNumber);
        numberField.clearFocus();
        amountField = findViewById(R.id.editAmount);
        amountField.clearFocus();
        reasonField = findViewById(R.id.editReason);
        reasonField.clearFocus();
        codeView = findViewById(R.id.textViewCode);

        Calendar instance = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateTime = sdf.format(instance.getTime());


        // Set a click listener for button widget
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read fresh on each tap into the activity fields that the request
                // body is built from.
                amountText = amountField.getText().toString();
                partyNumber = numberField.getText().toString();
                reasonText = reasonField.getText().toString();

                // Both checks run before any early exit so that each empty field gets its own
                // error. When both are empty, focus ends on the number field because it is checked
                // last. The note is never required.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid cash amount
                if (TextUtils.isEmpty(amountText)) {
                    amountField.setError(getString(R.string.error_field_required));
                    focusView = amountField;
                    cancel = true;
                }

                   // Check for a valid cash out number
                if (TextUtils.isEmpty(partyNumber)) {
                    numberField.setError(getString(R.string.error_field_required));
                    focusView = numberField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // With no connection at creation time, an alert is shown and no request is
                    // sent.
                    if (!isOnline) {

                        apiClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {
                        // The body maps the three inputs to the keys amount, partyId and
                        // payeeNote, which the list screen reads back from the server's reply.
                        JSONObject requestObj = new JSONObject();
                        try {
                            requestObj.put("amount", amountText);
                            requestObj.put("partyId", partyNumber);
                            requestObj.put("payeeNote", reasonText);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Hides the form and shows progress until onPostExecute or onCancelled
                        // reverses it.
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        pendingTask = new CreateRequestTask(requestObj);
                        pendingTask.execute((Void) null);

                    }
                }


            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Only the toolbar's home arrow is handled here, and it closes the screen; every other
        // item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public class CreateRequestTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;


        CreateRequestTask(JSONObject input) {
            payload = input;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; the returned reply text is all that onPostExecute uses to
            // judge the outcome.
            return apiClient.post(payload, "collections/requests", authToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            pendingTask = null;

            // Success is detected by the word success anywhere in the reply, in any case. The list
            // screen is then opened and this one finished, so pressing back does not return to the
            // filled form.
            if (result.toLowerCase().contains("success")) {

                Toasty.success(getApplicationContext(), "Request Success", Toast.LENGTH_LONG, true).show();
                Intent listScreen = new Intent(touchpayActivity.this, touchpayListActivity.class);
                touchpayActivity.this.startActivity(listScreen);
                finish();
            } else {
                if (result.toLowerCase().contains("incorrect")) {

                }
                // Any other reply is shown word for word as the error message, and the form stays
                // filled so it can be corrected and sent again.
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            }
            // Runs on both outcomes, so the form comes back even after a failure.
            progressBar.setVisibility(ProgressBar.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled request restores the form the same way a finished one does, but shows no
            // message.
            pendingTask = null;
            progressBar.setVisibility(ProgressBar.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
