/*
 * Collects an amount, phone number and note for a business, sends them as a payment request, and
 * reports the outcome. onCreate reads the business id and name from the launching intent and reads
 * the auth token from preferences encrypted with the login name, then wires the save button. A
 * click validates the fields, builds the JSON body and starts SubmitRequestTask, which posts it
 * off the UI thread while a progress bar replaces the form. showResult restores the form; on a
 * success response it opens the request list for the same business and finishes this screen.
 */
package com.veldevik.veldevik.businesscollectionspdtn;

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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class businesscollectionspdtnActivity extends AppCompatActivity {

    Bundle extras;
    /**
     * Taken from the "id" extra and appended to the request path; with no extras it stays null,
     * and the path then ends in the text null.
     */
    String businessId;
    String amount;
    String phoneNumber;
    String note;
    String businessName;
    Button saveButton;
    Map<String,String> params= new HashMap<>();
    Map<String, String> otherFields = new HashMap<>();
    /**
     * Read once in onCreate, and the click handler checks only this stored value, so a connection
     * lost or regained after the screen opened is not seen.
     */
    Boolean isConnected = false;
    ProgressBar progressBar;
    EncryptedPreferences preferences;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> formFields = new HashMap<>();
    /**
     * A fresh random UUID for each submission, sent as ref_id and later looked for in the
     * response; each click overwrites the previous value.
     */
    String refId;
    NetworkChecker connectionChecker;
    ApiClient apiClient;
    private String authToken;
    String storeKey;
    ScrollView scrollView;
    SubmitRequestTask submitTask;
    EditText phoneField;
    EditText amountField;
    EditText reasonField;
    TextView codeView;

    /**
     * Takes the window token from the focused view; with no view focused there is no keyboard to
     * hide.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestpayment);
        Slidr.attach(this);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        connectionChecker =  new NetworkChecker(this);
        apiClient = new ApiClient(this);
        isConnected = connectionChecker.isConnected();
        storeKey = UserPrefs.getLoginName(this);
        // The preferences are opened with the login name as the encryption password; if PP_TOKEN
        // is missing, the token is an empty string.
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(storeKey).build();
        authToken = preferences.getString("PP_TOKEN", "");
        saveButton = findViewById(R.id.btnSave);
        phoneField = findViewById(R.id.editNumber);
        phoneField.clearFocus();
        amountField = findViewById(R.id.editAmount);
        amountField.clearFocus();
        reasonField = findViewById(R.id.editReason);
        reasonField.clearFocus();
        codeView = findViewById(R.id.textViewCode);

        extras = getIntent().getExtras();
        if(extras != null) {
            // Both extras are cast to String; businessName later becomes payerMessage in the
            // request body and is passed back to the list screen.
            businessId = (String) extras.get("id");
            businessName = (String) extras.get("business_name");
        }
        actionBar.setTitle("Create Request2Pay");
        actionBar.show();

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get the value

                amount = amountField.getText().toString();
                phoneNumber = phoneField.getText().toString();
                note = reasonField.getText().toString();
                hideKeyboard(businesscollectionspdtnActivity.this);

                // Every empty required field is marked before focus moves; when both fields are
                // empty the phone check runs last, so focus goes to the phone field.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(amount)) {
                    amountField.setError(getString(R.string.error_field_required));
                    focusView = amountField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneField.setError(getString(R.string.error_field_required));
                    focusView = phoneField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        JSONObject paramData = new JSONObject();
                        try {
                            // The amount is sent as the raw typed text, not as a number.
                            paramData.put("amount", amount);
                            // Replace a leading local "0" with the country prefix
                            if (phoneNumber.startsWith("0")){
                                // replaceFirst takes a regex, and the startsWith test guarantees
                                // that the first 0 is the leading one, so 0700000000 becomes
                                // 256700000000.
                                phoneNumber = phoneNumber.replaceFirst("(0)","256");
                            }
                            paramData.put("partyId", phoneNumber);

                            paramData.put("payeeNote", note);
                            paramData.put("payerMessage", businessName);
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);
                            paramData.put("ref_id", refId);

                        } catch (JSONException e) {
                            // A failed put is only logged; the task still starts with whatever
                            // fields were added before it.
                            e.printStackTrace();
                        }
                        // The form stays hidden until showResult or onCancelled shows it again.
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        submitTask = new SubmitRequestTask(paramData);
                        submitTask.execute((Void) null);

                    }
                }


            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up in the toolbar finishes this screen and returns to whatever launched it.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class SubmitRequestTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        SubmitRequestTask(JSONObject  objectBody) {
            requestBody = objectBody;

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; the business id from the intent completes the endpoint path.
            return apiClient.post(requestBody,"collections_production/merchant_mobile_requests/"+businessId, authToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            // Cancelling clears the task reference and brings the form back without showing a
            // message.
            submitTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        private void showResult(String data) {
            submitTask = null;
            // The response echoes the reference id when the request was processed
            if (data.toLowerCase().contains(refId)) {
                if (data.toLowerCase().contains("success")) {
                    Toasty.success(getApplicationContext(),"Payment Success", Toast.LENGTH_LONG, true).show();
                    Intent intent = new Intent(businesscollectionspdtnActivity.this, businesstap2paycollectionspdtnListActivity.class);
                    // CLEAR_TOP closes any screens above an existing instance of the list activity
                    // in the back stack before that activity is shown.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The list is recreated from this intent, so it gets the extras its button
                    // passes back here.
                    intent.putExtra("id", businessId);
                    intent.putExtra("business_name", businessName);
                    startActivity(intent);
                    finish();
                }else {
                    // Any response that is not a success is shown verbatim in an error toast,
                    // whichever branch handles it.
                    Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();
                }
            } else {
                if (data.toLowerCase().contains("incorrect")) {
                    Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();
                } else {
                    Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();

                }
            }
            // Runs on every outcome, including a success after finish has been called.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

    }


}
