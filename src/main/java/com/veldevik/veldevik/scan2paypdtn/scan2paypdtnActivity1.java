/*
 * Collects a QR-code payment (amount, phone number, reason and, for school payments, a student ID)
 * for the merchant request whose id and host arrive in the launching intent, and posts it to the
 * payment API. onCreate reads the stored API token and the intent extras, titles the action bar
 * and wires the save button. The button validates the form, asks for confirmation, builds a JSON
 * payload and starts PaymentTask. PaymentTask posts off the UI thread, then on the UI thread
 * matches the reply against the refId set just before the post, and either opens a payments list
 * or shows the reply as an error.
 */
package com.veldevik.veldevik.scan2paypdtn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.google.android.material.textfield.TextInputLayout;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class scan2paypdtnActivity1 extends AppCompatActivity {

    Button saveButton;
    EditText amountInput;
    EditText numberInput;
    EditText reasonInput;
    TextInputLayout studentIdLayout;
    EditText studentIdInput;
    TextView codeView;
    NetworkChecker connectionChecker;
    ApiClient apiClient;
    ScrollView scrollView;
    ProgressBar progressBar;
    EncryptedPreferences secureStorage;
    String loginName;
    private String apiToken;
    private String savedPhone;
    private ProgressDialog loadingDialog;
    String requestId;
    Bundle extras;
    String host;
    String semiProduction;
    String amount;
    String phone;
    String studentId;
    String reason;
    /**
     * Random UUID made for each confirmed payment; onPostExecute looks for it in the reply to tell
     * a reply to this request from any other message.
     */
    String refId;
    Calendar calendar = Calendar.getInstance();
    /**
     * isSchoolPayment decides whether a student ID is required and which list opens after success;
     * hasInternet starts as false through initialSchoolFlag and is replaced by the real connection
     * state in onCreate.
     */
    private Boolean isSchoolPayment = false;
    private Boolean initialSchoolFlag = isSchoolPayment;
    Map<String, String> pendingParams = new HashMap<>();
    Boolean hasInternet = initialSchoolFlag;
    Map<String, String> cachedParams = new HashMap<>();
    Map<String, String> cachedValues = new HashMap<>();
    /**
     * Both patterns need exactly ten characters starting with "07"; the first accepts 077 or 078
     * followed by seven digits, so every accepted number begins with "0".
     */
    Pattern phonePattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern altPhonePattern = Pattern.compile("^07[0|5]\\d{7}$");

    /**
     * Holds the running request; onPostExecute and onCancelled set it back to null.
     */
    PaymentTask paymentTask;

    /**
     * Hides the soft keyboard for the view that currently has focus in the given activity, if any.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        //hide keyboard initially
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        studentIdLayout = findViewById(R.id.viewStudentID);
        studentIdInput = findViewById(R.id.editStudentID);
        studentIdInput.clearFocus();

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);


        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Connectivity is read once here, and the save handler uses this stored value rather than
        // checking again.
        hasInternet = connectionChecker.isConnected();

        loginName = UserPrefs.getLoginName(this);
        // The encrypted store uses the login name as its password; getString returns the given
        // default when PP_TOKEN is absent.
        secureStorage = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        apiToken = secureStorage.getString("PP_TOKEN", ""); // get the API token
        savedPhone = UserPrefs.getLoginName(this);
        saveButton = findViewById(R.id.btnSave);
        numberInput = findViewById(R.id.editNumber);
        numberInput.clearFocus();
        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();
        codeView = findViewById(R.id.textViewCode);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String pub_date = sdf.format(calendar.getTime());

        // id is appended to the POST path, host is shown in the title and the confirmation and
        // sent as payerMessage, and is_semi_production picks the title text.
        extras = getIntent().getExtras();
        if (extras != null) {
            requestId = (String) extras.get("id");
            host = (String) extras.get("host");
            semiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);

        // Both branches use the same custom title layout; the semi-production branch adds the
        // wallet that carries the payment to the title.
        if(semiProduction.equalsIgnoreCase("true")){
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView actionBarTitle = findViewById(R.id.action_bar_title);
            actionBarTitle.setText("QR Code Payment to: \n" +host+ " via SampleWallet");

        }else {
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView actionBarTitle = findViewById(R.id.action_bar_title);
            actionBarTitle.setText("QR Code Payment to: \n" + host);

        }

        // The phone field is prefilled with the login name; it is validated on save like any typed
        // number.
        numberInput.setText(savedPhone);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle("Please wait");
        loadingDialog.setMessage("Connecting ...");
        loadingDialog.setCancelable(false);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The values are copied into fields so that the dialog listener and PaymentTask,
                // which run later, see the ones that were confirmed.
                amount = amountInput.getText().toString();
                studentId = studentIdInput.getText().toString();
                phone = numberInput.getText().toString();
                reason = reasonInput.getText().toString();

                hideKeyboard(scan2paypdtnActivity1.this);
                // Checks run in form order and each failure overwrites focusView, so focus lands
                // on the last invalid field while every failing field is still marked.
                View focusView = null;
                boolean cancel = false;

                // An amount passes only as 1 to 9 digits worth at least 500: "499" and "5.5" warn
                // and "500" passes; the nine-digit limit keeps Integer.parseInt within int range.
                if (TextUtils.isEmpty(amount)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                } else if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) < 500) {
                    // An amount that is not a whole number of at most nine digits gets the same
                    // warning, as Integer.parseInt cannot read it.
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountInput;
                    cancel = true;

                }

                if (TextUtils.isEmpty(phone)) {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                } else {
                    Matcher phoneMatcher1 = phonePattern.matcher(phone);
                    Matcher phoneMatcher2 = altPhonePattern.matcher(phone);
                    // A number is accepted if either pattern matches the whole string.
                    if (!phoneMatcher1.matches() && !phoneMatcher2.matches()) {
                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();
                        focusView = numberInput;
                        cancel = true;
                    }
                }

                if (TextUtils.isEmpty(reason)) {
                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }

                // The student ID is required only for school payments.
                if (isSchoolPayment && TextUtils.isEmpty(studentId)) {
                    studentIdInput.setError(getString(R.string.error_field_required));
                    focusView = studentIdInput;
                    cancel = true;
                }

                // focusView is set wherever cancel is set, so requestFocus always has a target
                // here.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The offline alert appears only after the form has passed validation, and
                    // nothing is sent.
                    if(!hasInternet){
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }else{

                        AlertDialog.Builder builder = new AlertDialog.Builder(scan2paypdtnActivity1.this);
                        builder.setCancelable(true);
                        builder.setTitle("Pay Confirmation");
                        builder.setMessage("Are sure you want to send mobile money UGX "+amount+" to merchant account of "+host);
                        //positive button
                        builder.setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The confirmation is closed before the payload is built
                                        // and the task started.
                                        dialog.cancel();
                                        JSONObject payload = new JSONObject();

                                        try {
                                            payload.put("amount",amount);

                                            // A validated number always starts with "0", so its
                                            // first 0 becomes the 256 prefix: "07" plus eight
                                            // digits becomes "2567" plus the same eight digits,
                                            // twelve characters, and phone keeps this converted
                                            // form.
                                            if (phone.startsWith("0")) {
                                                phone = phone.replaceFirst("(0)","256");
                                                payload.put("partyId",phone);
                                            }

                                            // student_id is sent as typed, possibly empty, when no
                                            // student ID is required.
                                            payload.put("student_id", studentId);
                                            payload.put("payeeNote", reason);
                                            payload.put("payerMessage", host);

                                            //generate ref ID
                                            UUID refuuid = UUID.randomUUID();
                                            // refId is stored in the field before the task starts,
                                            // because onPostExecute compares the reply against it.
                                            refId = String.valueOf(refuuid);
                                            payload.put("ref_id", refId);


                                        } catch (JSONException e) {
                                            // A JSON failure is only logged; the task still runs
                                            // with whichever fields were already put.
                                            e.printStackTrace();
                                        }

                                        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();

                                        // The form stays hidden behind the progress bar until
                                        // onPostExecute or onCancelled shows it again.
                                        progressBar.setVisibility(View.VISIBLE);
                                        scrollView.setVisibility(View.GONE);


                                        // send the payment request in the background
                                        paymentTask = new PaymentTask(payload);
                                        paymentTask.execute((Void) null);
                                    }
                                });
                        //negative button
                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        // getButton returns the buttons only after show(), so the colours are
                        // applied here rather than through the builder.
                        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeButton.setBackgroundColor(Color.RED);

                        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setBackgroundColor(Color.GREEN);

                    }

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The POST runs off the UI thread; onPostExecute and onCancelled run on the UI thread, which
     * is why they may touch the views.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        PaymentTask(JSONObject input) {
            payload = input;
        }

        @Override
        protected String doInBackground(Void... params) {
            // POST the payment request with the API token
            return apiClient.post(payload, "collections_production/merchant_qr_requests_new/"+requestId, apiToken);
        }

        @Override
        protected void onPostExecute(final String reply) {

            // Clearing the reference marks that no request is running.
            paymentTask = null;

         // UUID.toString gives lowercase hex, so lowercasing the reply does not break the match; a
         // reply without this refId is shown as a message instead of being read as a payment
         // result.
         if(reply.toLowerCase().contains(refId)){
            // Only a "status" of "success" counts as paid, not a failure message that merely
            // contains the word.
            String status = ApiClient.status(reply);
            if ("success".equalsIgnoreCase(status)) {

                Toasty.success(getApplicationContext(), "Payment Success", Toast.LENGTH_LONG, true).show();

                Intent intent;
                // A school payment restarts the task with the school list as its only activity;
                // other payments go to the scan list and clear any activities above it if it is
                // already in the back stack.
                if (isSchoolPayment) {
                    intent = new Intent(scan2paypdtnActivity1.this, schoolpaymentstap2paypdtnListActivity.class);
                    intent.putExtra("sent_in", "sent_in");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent = new Intent(scan2paypdtnActivity1.this, scan2paypdtnListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(intent);
                // finish() closes this form so that back does not return to it.
                finish();
            } else {

                // A reply that carries this refId but no "success" status is reported as a
                // failed payment and also leads back to the list.
                Toasty.error(getApplicationContext(), "Error: Insufficient Balance or Wrong PIN", Toast.LENGTH_LONG, true).show();

                Intent intent;
                intent = new Intent(scan2paypdtnActivity1.this, scan2paypdtnListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
            }else{

             // Both branches show the raw reply text as the error.
             if(reply.toLowerCase().contains("incorrect")) {

                 Toasty.error(getApplicationContext(), reply, Toast.LENGTH_LONG, true).show();
             }else{

                 Toasty.error(getApplicationContext(), reply, Toast.LENGTH_LONG, true).show();

             }
         }
            // The form is shown again on every reply, even after finish() has been called.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {

            // Cancellation restores the form without showing a message.
            paymentTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

}
