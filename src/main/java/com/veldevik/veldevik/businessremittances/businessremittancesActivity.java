/*
 * Collects an amount, a party id and a reason from a form and posts them as a JSON transfer
 * request, using the token read from encrypted preferences. onCreate wires the save button, which
 * validates the amount and party id and checks the connectivity flag captured at startup. It then
 * hides the form behind a progress bar and starts TransferTask. TransferTask posts in the
 * background and then, on the main thread, either shows a success toast and returns to the
 * remittance list or shows the response text as an error and brings the form back.
 */
package com.veldevik.veldevik.businessremittances;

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

public class businessremittancesActivity extends AppCompatActivity {

    ProgressBar progressBar;
    TextView codeLabel;
    EditText amountInput;
    EditText reasonInput;
    EditText partyIdInput;
    Button saveButton;

    private String token;
    ApiClient api;
    NetworkChecker networkChecker;
    private TransferTask transferTask;
    String remitId;
    ScrollView scrollView;
    Bundle extras;
    Map<String, String> requestParams = new HashMap<String, String>();
    /**
     * Set once in onCreate, so the save handler sees the connectivity state from when the screen
     * opened.
     */
    Boolean online = false;

    Calendar calendar = Calendar.getInstance();
    EncryptedPreferences prefs;
    String accountKey;

    String reasonText;
    String amountText;
    String partyIdText;

    Map<String, String> collectedValues = new HashMap<>();
    Map<String, String> fieldValues = new HashMap<>();

    /**
     * Takes the window token from the focused view; getCurrentFocus() returns null when nothing
     * has focus, and then there is no keyboard to hide.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remit);
        Slidr.attach(this);

        // Keeps the soft keyboard closed when the screen opens, together with the clearFocus calls
        // on the three inputs.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        api = new ApiClient(this);

        online = networkChecker.isConnected();
        accountKey = UserPrefs.getLoginName(this);
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountKey).build();
        // The login name is the encryption password for the preferences, and the API token is read
        // from them under PP_TOKEN.
        token = prefs.getString("PP_TOKEN", "");

        saveButton = findViewById(R.id.btnSave);
        partyIdInput = findViewById(R.id.editNumber);
        partyIdInput.clearFocus();

        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();

        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();
        codeLabel = findViewById(R.id.textViewCode);

        extras = this.getIntent().getExtras();
        if (extras != null) {
            // Optional "id" extra; the cast requires it to have been put as a String when present.
            remitId = (String) extras.get("id");
        }

        actionBar.setTitle("Create Remit");
        actionBar.show();
        Calendar now = Calendar.getInstance();
        String pubDate = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());

        // Runs validation, the connectivity check and the request in that order, and stops at the
        // first one that fails.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountText = amountInput.getText().toString();
                partyIdText = partyIdInput.getText().toString();
                reasonText = reasonInput.getText().toString();

                // Hides the keyboard on every press, even when validation then fails.
                businessremittancesActivity.hideKeyboard(businessremittancesActivity.this);

                View focusView = null;
                boolean cancel = false;

                // Both required checks always run, so both fields can show errors at once.
                // focusView ends on the last failing field, so with amount and party id both empty
                // the focus goes to the party id. The reason may be left empty.
                if (TextUtils.isEmpty(amountText)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(partyIdText)) {
                    partyIdInput.setError(getString(R.string.error_field_required));
                    focusView = partyIdInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't send the transfer and focus a
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Uses the flag from onCreate; the form stays visible and no request is made.
                    if (!online) {
                        api.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // All three values are sent as the typed text, so the amount reaches the
                    // server as a JSON string, e.g. "500" rather than 500.
                    JSONObject transferParams = new JSONObject();
                    try {
                        transferParams.put("amount", amountText);
                        transferParams.put("partyId", partyIdText);
                        transferParams.put("payerMessage", reasonText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Show a progress spinner, and send the transfer in a
                    // background task.
                    progressBar.setVisibility(View.VISIBLE);
                    // The form is hidden while the request runs and shown again by onCancelled or
                    // onTransferResult.
                    scrollView.setVisibility(View.GONE);
                    transferTask = new TransferTask(transferParams);
                    transferTask.execute((Void) null);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the JSON body built by the save handler and posts it off the main thread; the result
     * is handled back on the main thread.
     */
    public class TransferTask extends AsyncTask<Void, Void, String> {
        JSONObject jsonData;

        TransferTask(JSONObject jsonParams) {
            jsonData = jsonParams;
        }

        @Override
        protected String doInBackground(Void... params) {
            String results = requestTransfer(params);
            return results;
        }

        protected String requestTransfer(Void... params) {
            // Posts the body to remittances/transfers with the token read in onCreate.
            String results = api.post(jsonData, "remittances/transfers", token);
            return results;
        }

        @Override
        protected void onCancelled() {
            transferTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final String results) {
            onTransferResult(results);
        }

        /**
         * Success is decided by a case-insensitive search for "success" anywhere in the response
         * text, so a body like {"status":"Success"} counts. Any other text is shown to the user as
         * an error.
         */
        protected void onTransferResult(final String results){
            transferTask = null;
            if (results.toLowerCase().contains("success")) {
                Toasty.success(getApplicationContext(), "Request Success", Toast.LENGTH_SHORT, true).show();
                Intent intent = new Intent(businessremittancesActivity.this, businessremittancesListActivity.class);
                // CLEAR_TOP removes the activities above an existing list screen in the back
                // stack, and finish() closes this form so Back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else {
                if (results.toLowerCase().contains("incorrect"))
                    Toasty.error(getApplicationContext(), results, Toast.LENGTH_SHORT, true).show();
                else
                    Toasty.error(getApplicationContext(), results, Toast.LENGTH_SHORT, true).show();
            }
            // Runs after both branches, putting the form back for another attempt after a failure.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
