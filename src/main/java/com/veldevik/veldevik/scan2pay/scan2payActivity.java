/*
 * Collects an amount, party number and note for a payment to the QR request whose id and host
 * DecoderActivity passed in, and posts them to the API. onCreate reads the login name, opens
 * encrypted preferences keyed by it to get the stored token, and wires the Save button. Save
 * checks the required fields and the connectivity recorded at creation, then runs
 * SubmitPaymentTask, which posts on a background thread and, on success, moves to
 * scan2payListActivity. The form is hidden behind the progress bar while the request runs.
 */
package com.veldevik.veldevik.scan2pay;

import android.app.Activity;
import android.content.Context;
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

public class scan2payActivity extends AppCompatActivity {

    EditText amountEdit, reasonEdit, numberEdit;
    /**
     * Encrypted preferences opened with the login name as password; the token used for every
     * request comes from here.
     */
    com.pddstudio.preferences.encrypted.EncryptedPreferences secureStorage;
    String loginName;
    private String token;
    ProgressBar progressBar;
    ScrollView scrollView;
    SubmitPaymentTask submitTask;
    ApiClient apiClient;
    NetworkChecker connectionChecker;
    /**
     * Set once in onCreate; Save relies on that value rather than checking again.
     */
    Boolean internetAvailable = false;
    Button saveButton;
    String qrRequestId, amount, partyId, host, payeeNote;
    Map<String, String> pendingParams = new HashMap<>();
    TextView codeTextView;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> headers = new HashMap<>();
    Map<String, String> params = new HashMap<>();
    Bundle extras;

    public static void hideKeyboard(Activity act) {
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No view holds focus when Save is tapped before any field was touched; there is then no
        // keyboard to hide.
        View view = act.getCurrentFocus();
        if (view != null) inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrpay);

        // Slidr lets the user close the screen by swiping it away.
        Slidr.attach(this);

        // Keeps the keyboard closed when the form opens, along with clearFocus on each field
        // below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);


        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }



        TextView mTitleTextView = toolbar.findViewById(R.id.toolbar_title);



        // Network connection =============================================================
        connectionChecker = new NetworkChecker(scan2payActivity.this);
        apiClient = new ApiClient(scan2payActivity.this);
        internetAvailable = connectionChecker.isConnected();

        // Secure storage ==========================================================
        loginName = UserPrefs.getLoginName(scan2payActivity.this);


        // The login name is the encryption password, so it has to be read before the store is
        // built.
        secureStorage = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(scan2payActivity.this)
                .withEncryptionPassword(loginName)
                .build();

        // End secure storage ======================================================

        token = secureStorage.getString("PP_TOKEN", "");
        saveButton = findViewById(R.id.btnSave);


        numberEdit = findViewById(R.id.editNumber);
        numberEdit.clearFocus();

        amountEdit = findViewById(R.id.editAmount);
        amountEdit.clearFocus();

        reasonEdit = findViewById(R.id.editReason);
        reasonEdit.clearFocus();

        codeTextView = findViewById(R.id.textViewCode);


        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        extras = getIntent().getExtras();

        // Without extras, qrRequestId and host stay null, and the title and request path then
        // carry the text "null".
        if (extras != null) {
            qrRequestId = (String) extras.get("id");
            host = (String) extras.get("host");
        }

        // The custom action-bar layout supplies the action_bar_title view looked up below, so it
        // is set first.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);


        // Toolbar title change
        TextView actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("QR Payment to: \n" + host);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Read into fields at tap time; the payload below is built from them.
                amount = amountEdit.getText().toString();
                partyId = numberEdit.getText().toString();
                payeeNote = reasonEdit.getText().toString();

                hideKeyboard(scan2payActivity.this);

                boolean cancel = false;
                View focusView = null;

                // Both checks run so both fields can show an error; when both are empty, focus
                // goes to the number field, the last one checked.
                if (TextUtils.isEmpty(amount)) {
                    amountEdit.setError(getString(R.string.error_field_required));
                    focusView = amountEdit;
                    cancel = true;
                }

                if (TextUtils.isEmpty(partyId)) {
                    numberEdit.setError(getString(R.string.error_field_required));
                    focusView = numberEdit;
                    cancel = true;
                }


                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {

                    if (internetAvailable) {

                        JSONObject obj = new JSONObject();
                        try {
                            // The amount is sent as the text typed, not as a number.
                            obj.put("amount", amount);
                            obj.put("partyId", partyId);
                            obj.put("payeeNote", payeeNote);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Hiding the form while the request runs also keeps Save from being tapped
                        // again; onPostExecute or onCancelled bring it back.
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);

                        submitTask = new SubmitPaymentTask(obj);
                        // The task takes no input beyond the payload, so a single null Void is
                        // passed.
                        submitTask.execute((Void) null);

                    } else {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                }
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class, so it reads qrRequestId, token and apiClient from the activity and updates
     * its views once the call returns.
     */
    public class SubmitPaymentTask extends AsyncTask<Void, Void, String> {

        //create parameters object
        JSONObject payload;

        SubmitPaymentTask(JSONObject _payload) {
            payload = _payload;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Example: id "42" gives the path collections/merchant_qr_requests/42, posted with the
            // stored token.
            String url = "collections/merchant_qr_requests/" + qrRequestId;
            return apiClient.post(payload, url, token);



        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared so the activity no longer holds a finished task.
            submitTask = null;

            // Only a JSON reply whose "status" is "success" in any letter case counts as paid, not
            // a failure message that merely contains the word. Every other response is shown
            // verbatim as an error toast.
            String status = ApiClient.status(result);
            if ("success".equalsIgnoreCase(status)) {
                Toasty.success(getApplicationContext(), "Payment Success", Toast.LENGTH_LONG, true).show();


                Intent i = new Intent(scan2payActivity.this, scan2payListActivity.class);
                // CLEAR_TOP returns to an existing list screen in the task by closing the screens
                // above it, and finish closes this form.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                scan2payActivity.this.finish();

            } else {
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            }

            // Runs on both outcomes; on success the activity is already finishing, so this matters
            // only when the form stays open.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onCancelled() {
            // Restores the same views as onPostExecute when the task is cancelled before it
            // finishes.
            submitTask = null;
            progressBar.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);


        }

    }

}
