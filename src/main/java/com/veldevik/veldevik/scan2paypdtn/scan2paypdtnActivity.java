/*
 * Runs a pay-a-merchant screen opened with a merchant id. On start it fetches the user's wallet
 * balance and the merchant's fee settings and type, then shows either the payment form or, for a
 * school, a student-code check that must succeed before the form appears. The nested AsyncTask
 * classes share state through the activity's fields: each onPostExecute writes merchant, fee,
 * balance or student values that the pay button handler later reads to validate input, work out
 * the fee and word the confirmation dialog. Confirming calls submitPayment, which posts the
 * request with a fresh reference id. PaymentTask looks for that id in the reply before moving to a
 * list screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.WalletOption;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written only on the main thread: in onCreate, in listeners and in each task's
 * onPostExecute. The doInBackground methods read only apiClient, token, merchantId and their own
 * payload.
 */
public class scan2paypdtnActivity extends AppCompatActivity {


    /**
     * Login name of the signed-in user; it doubles as the encryption password when tokenStore is
     * opened.
     */
    String loginName;
    /**
     * Read from tokenStore under "PP_TOKEN", falling back to an empty string, and passed to every
     * ApiClient request made here.
     */
    private String token;

    /**
     * Taken from the intent extra "is_semi_production" and compared case-insensitively with "true"
     * wherever the title is set.
     */
    String semiProduction;
    String amount;
    String phoneNumber;
    String merchantName;
    String merchantId;
    String studentId;
    String reason;
    String refId;
    /**
     * Holds the value of the selected WalletOption, "0" or "1"; it is sent as "wallet_charge".
     * With "0" the fee total is computed, and with "1" the amount is checked against
     * walletBalance.
     */
    String paymentType;
    String schoolTerm;
    String schoolYear;
    String studentName;
    String studentCode;
    String studentImage;
    String studentClass;
    String balanceIncome;
    String expectedIncome;
    String receivedIncome;
    String merchantCharged;
    String walletCharged;
    String isBusiness;
    String isSchool;
    String imageUrl;
    /**
     * Amount plus the rounded-up fee, as text; set only by the pay handler when paymentType is "0"
     * and premiumRate is loaded.
     */
    String totalAmount;
    /**
     * The "current_balance" text of the last wallet entry returned; it may carry grouping commas,
     * so it is parsed with US number rules before comparison.
     */
    String walletBalance;
    /**
     * Fee rate as decimal text from the merchant details; it stays null until MerchantProTask or
     * SchoolMerchantTask loads it.
     */
    String premiumRate;
    String merchantPremium;

    EditText numberInput;

    EditText amountInput;

    EditText reasonInput;

    EditText studentIdInput;

    private TextView phoneLabel;

    private TextView payFromLabel;

    TextInputLayout amountLayout;

    TextInputLayout numberLayout;

    TextInputLayout reasonLayout;

    TextInputLayout studentIdLayout;

    TextView codeView;

    NetworkChecker networkChecker;
    ApiClient apiClient;
    ScrollView scrollView;
    ProgressBar progressBar;
    Spinner fromSpinner;

    Bundle extras;
    ActionBar actionBar;

    StudentVerifyTask studentTask;

    Button payButton;
    Button verifyButton;

    /**
     * Opened with loginName as its encryption password, so the token read from it belongs to the
     * current login's store.
     */
    com.pddstudio.preferences.encrypted.EncryptedPreferences tokenStore;
    TextView nameView;
    TextView classView;
    TextView codeLabelView;
    TextView termYearView;


    TextView balanceView;
    TextView expectedView;
    TextView paidView;


    private CircleImageView profileImage;
    private ProgressDialog progressDialog;
    /**
     * Reset to null by the task itself once it finishes or is cancelled.
     */
    private WalletFetchTask walletTask = null;
    /**
     * Set to true by MerchantDetailsTask for a school merchant; the pay handler then requires a
     * student code, and PaymentTask then routes success to the school payments list.
     */
    private Boolean isSchoolFlag = false;
    /**
     * Starts true in onCreate and is recomputed by whichever merchant task finishes last. When
     * true, the confirmation shows the fee and a missing premiumRate blocks payment.
     */
    private Boolean showConfirmFlag = false;

    /**
     * When true, a return to this screen reloads the session and wallet balance through onRestart.
     */
    Boolean restartPending = false;

    /**
     * Refreshes the token and wallet balance when the activity comes back from the stopped state,
     * but only if restartPending was set.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (restartPending) {
            loadSession();
        }
    }

    private void populateSpinner() {
        // Construct the data source
        ArrayList<WalletOption> arrayOfFromWallets = new ArrayList<WalletOption>();
        // The adapter built here holds a single option, with value "1", so paymentType ends up "1"
        // when the spinner reports it as selected.
        arrayOfFromWallets.add(new WalletOption("1","Wallet"));
        // Create the adapter to convert the array to views
        ArrayAdapter<WalletOption> adapter = new ArrayAdapter<WalletOption>(this, R.layout.spinner_item_pay, arrayOfFromWallets);
        fromSpinner.setAdapter(adapter);
    }

    private String savedPhone;

    Calendar calendar = Calendar.getInstance();

    CardView infoCard;

    /**
     * Called only from the YES button of a confirmation dialog, which the pay handler shows after
     * every check has passed, so amount, phoneNumber, reason and merchantName are already set.
     */
    private void submitPayment() {
        JSONObject params = new JSONObject();
        try {
            if (paymentType.equalsIgnoreCase("0")) {
                params.put("amount", amount);
            }
            if (paymentType.equalsIgnoreCase("1")) {
                params.put("amount", amount);
            }
            // Both branches above and this line write the same "amount" key, so the payload
            // carries the amount whatever paymentType holds.
            params.put("amount", amount);
            // Validation lets through only numbers matching ^07, so this branch runs for each
            // confirmed payment. The regex "(0)" replaces only the first zero: "0771234567"
            // becomes "256771234567".
            if (phoneNumber.startsWith("0")) {
                phoneNumber  = phoneNumber.replaceFirst("(0)", "256");
                params.put("partyId", phoneNumber);
            }
            params.put("student_id",studentId);
            params.put("payeeNote",reason);
            params.put("payerMessage",merchantName);
            params.put("wallet_charge",paymentType);
            // A new UUID for each submission; PaymentTask treats a reply that contains it as an
            // answer to this request.
            refId = String.valueOf(UUID.randomUUID());
            params.put("ref_id",refId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
        // The progress bar replaces the form until PaymentTask's onPostExecute or onCancelled
        // swaps them back.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        paymentTask = new PaymentTask(params);
        paymentTask.execute((Void) null);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);

        // getCurrentFocus() returns null when no view holds focus; there is then no keyboard to
        // hide.
        View view = activity.getCurrentFocus();
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Reads the student code, marks the field if it is empty, and otherwise posts it as
     * "student_code" through StudentVerifyTask.
     */
    private void verifyStudent() {
        studentId = studentIdInput.getText().toString();

        View focusView = null;
        Boolean cancel = false;

        hideKeyboard(this);
        if (TextUtils.isEmpty(studentId)) {
            studentIdInput.setError(getString(R.string.error_field_required));
            focusView = studentIdInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {

            // connected is the value captured in onCreate and is not checked again here.
            if (!connected) {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
            } else {


                JSONObject params = new JSONObject();
                try {
                    params.put("student_code",studentId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                studentTask = new StudentVerifyTask(params);
                studentTask.execute((Void) null);


            }
        }

    }

    Map<String, String> extraValues = new HashMap<>();

    Boolean connected = false;

    /**
     * Reopens the token store for the current login and starts a fresh WalletFetchTask, so
     * walletBalance reflects the latest server value.
     */
    public void loadSession() {
        loginName = UserPrefs.getLoginName(this);
        tokenStore = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = tokenStore.getString("PP_TOKEN", "");
        apiClient = new ApiClient(this);
        walletTask  = new WalletFetchTask();
        walletTask .execute((Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        // Keeps the soft keyboard closed when the screen opens, even if an input field gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout  = findViewById(R.id.viewReason);
        studentIdLayout = findViewById(R.id.viewStudentID);
        phoneLabel = findViewById(R.id.viewPhoneno);
        payFromLabel  = findViewById(R.id.tvpayfrom);
        studentIdInput = findViewById(R.id.editStudentID);
        studentIdInput.clearFocus();
        fromSpinner = findViewById(R.id.payfrom_spinner);
        // The adapter is set before the selection listener is attached further down, which is why
        // the listener, not this call, sets paymentType.
        populateSpinner();



        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);//backarrow
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);


        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Network state is sampled once here; verifyStudent and the pay handler both rely on this
        // snapshot.
        connected = networkChecker.isConnected();
        loginName = UserPrefs.getLoginName(this);
        tokenStore = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = tokenStore.getString("PP_TOKEN", "");
        // The login name is used as the default payer phone number and is prefilled into the phone
        // field.
        savedPhone = UserPrefs.getLoginName(this);
        payButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);
        numberInput = findViewById(R.id.editNumber);

        numberInput.setText(savedPhone);
        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();



        infoCard = findViewById(R.id.StudentCard);



        balanceView = findViewById(R.id.textViewStudentBalance);
        expectedView = findViewById(R.id.textViewStudentExpected);
        paidView = findViewById(R.id.textViewStudentPaid);
        nameView = findViewById(R.id.textViewStudentName);
        classView = findViewById(R.id.textViewStudentClass);
        codeLabelView = findViewById(R.id.textViewStudentCode);
        termYearView = findViewById(R.id.textViewStudentTermYear);
        profileImage = findViewById(R.id.profilepic);

        codeView = findViewById(R.id.textViewCode);




        // The extras supply the merchant id used in every merchant URL, and the semi-production
        // flag.
        extras = getIntent().getExtras();

        if (extras != null) {
            merchantId = (String) extras.get("id");
            semiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);

        if(semiProduction.equalsIgnoreCase("true")) {

            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView action_bar_title = findViewById(R.id.action_bar_title);
            action_bar_title.setText("Send Payment to: \n"+merchantName);



        } else {

            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView action_bar_title = findViewById(R.id.action_bar_title);
            action_bar_title.setText("Send Payment to: \n"+ merchantName);
        }




        // Every input is hidden until MerchantDetailsTask learns whether the merchant is a school
        // and shows the matching controls.
        payFromLabel.setVisibility(View.GONE);
        fromSpinner.setVisibility(View.GONE);
        verifyButton.setVisibility(View.GONE);
        studentIdLayout.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneLabel.setVisibility(View.GONE);
        infoCard.setVisibility(View.GONE);

        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView action_bar_title = findViewById(R.id.action_bar_title);
        action_bar_title.setText("Initiating ... ");
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        String strDt = simpleDate.format(calendar.getTime());
        // Starting true makes the pay handler insist on a loaded premiumRate, even if no merchant
        // task ever finishes.
        showConfirmFlag = true;






        // This non-cancelable dialog stays up until MerchantDetailsTask dismisses it in
        // onPostExecute or onCancelled.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // execute() queues tasks on AsyncTask's serial executor, so the wallet, merchant-pro and
        // merchant-details requests run one after another in this order.
        walletTask  = new WalletFetchTask();
        walletTask.execute((Void) null);



        merchantProTask = new MerchantProTask();
        merchantProTask.execute((Void) null);


        // Because it runs after MerchantProTask, merchantName is already set when this task writes
        // it into the title.
        merchantTask = new MerchantDetailsTask();
        merchantTask.execute((Void) null);





        // Fires with the chosen WalletOption; its value decides which inputs are visible and which
        // fee settings are reloaded.
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                WalletOption walletOption = (WalletOption) adapterView.getSelectedItem();
                paymentType = walletOption.getValue();
                // For "0", the phone field is shown and the fee fields are reloaded through
                // MerchantProTask, which also refreshes merchantName.
                if (paymentType.equalsIgnoreCase("0")) {

                    numberLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    paymentType = "0";

                    progressDialog = new ProgressDialog(scan2paypdtnActivity.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    merchantProTask = new MerchantProTask();
                    merchantProTask.execute((Void) null);
                    // execute() only queues the task, so this dialog closes straight away instead
                    // of waiting for the response.
                    progressDialog.dismiss();



                }



                // For "1", the phone field is hidden and SchoolMerchantTask reloads the fee fields
                // without touching merchantName.
                if (paymentType.equalsIgnoreCase("1")) {
                    numberLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    paymentType = "1";

                    progressDialog = new ProgressDialog(scan2paypdtnActivity.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    schoolMerchantTask = new SchoolMerchantTask();
                    schoolMerchantTask.execute((Void) null);
                    progressDialog.dismiss();



                }



            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });



        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                verifyStudent();

            }
        });

        // Checks each field in turn, computes the fee, then asks for confirmation. Only the YES
        // button of that dialog starts the payment.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Store values at the time of the payment attempt.
                amount = amountInput.getText().toString();
                // The phone number is still read and checked when its field is hidden for
                // paymentType "1", so it keeps the prefilled value.
                phoneNumber = numberInput.getText().toString();
                reason = reasonInput.getText().toString();
                studentId = studentIdInput.getText().toString();


                View focusView = null;
                Boolean cancel = false;

                // Each failed check below sets cancel and overwrites focusView, so the last
                // failing field gets focus.
                hideKeyboard(scan2paypdtnActivity.this);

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

                // A number passes if either pattern matches, for example "0781234567" through the
                // first or "0751234567" through the second.
                if (TextUtils.isEmpty(phoneNumber)) {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                } else {
                    Matcher matcher = mobilePattern.matcher(phoneNumber);
                    Matcher matcher2 = mobilePattern2.matcher(phoneNumber);
                    if (!matcher.matches()) {
                        if (!matcher2.matches()) {
                            Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();
                            focusView = numberInput;
                            cancel = true;
                        }
                    }

                }
                if (TextUtils.isEmpty(reason)) {
                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }

                // Only a school merchant requires a student code; after a successful verify, that
                // field holds the verified code and is locked.
                if (isSchoolFlag) {
                    if (TextUtils.isEmpty(studentId)) {
                        studentIdInput.setError(getString(R.string.error_field_required));
                        focusView = studentIdInput;
                        cancel = true;
                    }
                }

                // The same digit check as the amount validation guards Integer.parseInt here,
                // because this line runs even when validation has failed.
                if (amount.matches("\\d{1,9}") && premiumRate != null && paymentType.equalsIgnoreCase("0")) {

                    // Fee is rounded up to a whole shilling, e.g. rate "0.015" and amount 1001
                    // give ceil(15.015) = 16, so totalAmount is "1017". premiumRate is null when
                    // no merchant task could load it, and totalAmount is then not computed.
                    Integer totalCharges = ((int) Math.ceil(Float.valueOf(premiumRate) * Integer.parseInt(amount)));
                    totalAmount = String.valueOf(totalCharges+Integer.valueOf(amount));
                }
                if (amount.matches("\\d{1,9}") && walletBalance != null && paymentType.equalsIgnoreCase("1")) {
                    Integer balance;
                    try {
                        // Balance text is parsed with US grouping, so "1,250,000" becomes 1250000.
                        // intValue drops any fraction. If the balance could not be loaded or
                        // parsed, the balance check is skipped and does not block the payment.
                        balance = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
                        if (Integer.parseInt(amount) > balance) {
                            focusView = amountInput;
                            cancel = true;
                            Toasty.normal(getApplicationContext(),"Please make sure the amount is less than your wallet balance",Toast.LENGTH_LONG).show();

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (cancel) {
                    // There was an error; focus the last form field with an error.
                    focusView.requestFocus();
                } else {

                    // A fee shown to the payer needs the loaded premiumRate; without it the
                    // merchant task did not reach the server, which is reported like no connection.
                    if (!connected || (showConfirmFlag && premiumRate == null)) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {

                        AlertDialog alertDialog;

                        // The fee shown is computed with the same rounded-up formula as
                        // totalAmount: for rate "0.5" and amount 1001, ceil(500.5) gives UGX 501.
                        if(showConfirmFlag) {

                            Integer chargedAmount = ((int) Math.ceil(Float.valueOf(premiumRate)*Integer.parseInt(amount)));
                            String chargedValue = String.valueOf(chargedAmount);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(scan2paypdtnActivity.this);
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setTitle("Pay Confirmation");
                            alertDialogBuilder.setMessage("Are you sure you want to send mobile money UGX "+ amount+" to merchant account of " +merchantName +" \n You will be Charged UGX "+chargedValue+" for this transaction");
                            // YES closes the dialog and submits; Cancel leaves the form as it is,
                            // so the user can edit and try again.
                            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    submitPayment();

                                }
                            });

                            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog = alertDialogBuilder.create();
                        } else {

                            // With no fee to show, the message names only the amount and the
                            // merchant.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(scan2paypdtnActivity.this);
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setTitle("Pay Confirmation");
                            alertDialogBuilder.setMessage("Are you sure you want to send mobile money UGX "+ amount+" to merchant account of " +merchantName);
                            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    submitPayment();

                                }
                            });

                            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog = alertDialogBuilder.create();

                        }

                        // AlertDialog.getButton returns null until the dialog is shown, so the
                        // buttons are coloured only after show().
                        alertDialog.show();

                        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancelButton.setBackgroundColor(Color.RED);
                        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setBackgroundColor(Color.GREEN);

                    }
                }



            }
        });

    }

    PaymentTask paymentTask = null;

    MerchantDetailsTask merchantTask;
    SchoolMerchantTask schoolMerchantTask;
    MerchantProTask merchantProTask;

    /**
     * Takes the response as a JSON array and keeps "current_balance" from each entry, so the last
     * entry wins. An empty array leaves walletBalance unchanged, and parse errors are only logged.
     */
    public void parseWalletBalance(String html) {

        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            JSONArray data = new JSONArray(html);
            ArrayList<HashMap<String, String>> hashMaps = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject wallet = data.getJSONObject(i);
                walletBalance = wallet.getString("current_balance");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's wallet details with the session token and hands the raw reply to
     * parseWalletBalance on the main thread.
     */
    public class WalletFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("user/wallet_details/", token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            walletTask = null;

            parseWalletBalance(ret);


        }

        @Override
        protected void onCancelled() {
            walletTask = null;
        }
    }

    /**
     * Posts the payment payload to the merchant's QR wallet endpoint and routes the user by the
     * reply.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        PaymentTask(JSONObject input) {

            payload = input;
        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.post(payload, "collections_wallet/merchant_requests_wallet_qr/" + merchantId, token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            paymentTask = null;

            // UUID.toString produces lowercase hex, so the id can still be found after the reply
            // is lowercased.
            if (ret.toLowerCase().contains(refId)) {
                // Only a "status" of "success" counts as a successful payment, not a failure
                // message that merely contains the word.
                String status = ApiClient.status(ret);
                if ("success".equalsIgnoreCase(status)) {
                        Toasty.success(getApplicationContext(), "Payment Success",
                                Toast.LENGTH_LONG, true).show();
                        // School payments tag the push profile and restart the task on the school
                        // payments list. Other payments tag it differently and return to the
                        // merchant list.
                        Intent continueIntent;
                        if (isSchoolFlag ){
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("school_paid_scan", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OneSignal.sendTags(obj);
                            continueIntent = new Intent(scan2paypdtnActivity.this, schoolpaymentstap2paypdtnListActivity.class);
                            continueIntent.putExtra("sent_in","sent_in");
                            continueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("business_paid_scan", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OneSignal.sendTags(obj);
                            continueIntent = new Intent(scan2paypdtnActivity.this, scan2paypdtnListActivity.class);
                            continueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        }
                        startActivity(continueIntent);
                        finish();
                } else if (ret.toLowerCase().contains("failed")) {
                    Toasty.error(getApplicationContext(), "Error: Insufficient Mobile Money Balance", Toast.LENGTH_LONG, true).show();
                    Intent continueIntent = new Intent(scan2paypdtnActivity.this, scan2paypdtnListActivity.class);

                    continueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(continueIntent);
                    finish();

                } else {
                    // A reply carrying the reference id but neither a success status nor "failed"
                    // is shown raw, and the form comes back for another try.
                    Toasty.error(getApplicationContext(), ret, Toast.LENGTH_LONG, true).show();
                }


            } else {
                // When the reference id is missing, the reply cannot be tied to this request; it
                // is shown as an error and the user stays on the form.
                ret.toLowerCase().contains("incorrect");


                Toasty.error(getApplicationContext(), ret, Toast.LENGTH_LONG, true).show();
            }

            // Every path that does not finish the activity reaches this point and restores the
            // form.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the merchant's type and switches the screen between the student-code check and the
     * payment form; it also ends the initial wait.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return apiClient.get("merchant/details/" + merchantId, token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            merchantTask = null;


            try {
                JSONArray data = new JSONArray(ret);
                ArrayList<HashMap<String, String>> hashMaps = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject merchant = data.getJSONObject(i);


                    // Each array entry overwrites both values, so the last entry decides the
                    // merchant type.
                    isBusiness = merchant.getString("is_business");
                    isSchool = merchant.getString("is_school");





                    hashMaps.add(map);


                }
                // If the array is empty, isSchool stays null and the resulting exception is
                // caught, so every control hidden in onCreate stays hidden.
                if (isSchool.equalsIgnoreCase("true")) {
                    // A school gets only the student-code field and verify button here;
                    // StudentVerifyTask reveals the payment form after a successful check.
                    isSchoolFlag = true;

                    payButton.setVisibility(View.GONE);
                    amountLayout.setVisibility(View.GONE);
                    payFromLabel.setVisibility(View.GONE);
                    fromSpinner.setVisibility(View.GONE);
                    numberLayout.setVisibility(View.GONE);
                    reasonLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    infoCard.setVisibility(View.GONE);

                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView action_bar_title = findViewById(R.id.action_bar_title);
                    action_bar_title.setText("Verify your Student Payment Code for: \n"+merchantName);
                    studentIdLayout.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);


                } else {

                    // A non-school merchant gets the full form straight away, with the student
                    // card hidden.
                    verifyButton.setVisibility(View.GONE);
                    studentIdLayout.setVisibility(View.GONE);
                    payButton.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.VISIBLE);
                    payFromLabel.setVisibility(View.VISIBLE);
                    fromSpinner.setVisibility(View.VISIBLE);
                    numberLayout.setVisibility(View.VISIBLE);
                    reasonLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    infoCard.setVisibility(View.GONE);
                    if(semiProduction.equalsIgnoreCase("true")) {

                        actionBar.setCustomView(R.layout.action_bar_title_layout);
                        TextView action_bar_title = findViewById(R.id.action_bar_title);
                        action_bar_title.setText("Send Payment to: \n"+merchantName);



                    } else {

                        actionBar.setCustomView(R.layout.action_bar_title_layout);
                        TextView action_bar_title = findViewById(R.id.action_bar_title);
                        action_bar_title.setText("Send Payment to: \n"+ merchantName);
                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These lines run after the try block even when parsing threw, so the spinner and the
            // dialog never stay up after a reply.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

        }

        @Override
        protected void onCancelled() {
            merchantTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    /**
     * Requests the same merchant-pro details as MerchantProTask but reads only the fee fields. It
     * is started only when wallet option "1" is selected.
     */
    public class SchoolMerchantTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return apiClient.get("merchant_pro/details/" + merchantId, token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            schoolMerchantTask = null;


            try {
                JSONArray data = new JSONArray(ret);
                ArrayList<HashMap<String, String>> hashMaps = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject merchant = data.getJSONObject(i);


                    // The fields are assigned in order, so if getBoolean throws on a missing key,
                    // the values written before it stay and showConfirmFlag keeps its old value.
                    merchantPremium = String.valueOf(merchant.getBoolean(("merchant_premium")));
                    premiumRate = merchant.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(merchant.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(merchant.getBoolean("veldevik_wallet_charged"));


                    hashMaps.add(map);


                }
                // The payer is shown the extra charge only when neither the merchant nor the wallet carries it
                if (merchantPremium.equalsIgnoreCase("true")) {
                    // When the merchant carries the charge, the flag is false whatever the wallet
                    // setting is.
                    if (merchantCharged.equalsIgnoreCase("true")) {
                        if (walletCharged.equalsIgnoreCase("true")) {
                            showConfirmFlag = false;

                        } else {

                            showConfirmFlag = false;
                        }

                    } else {

                        // With the merchant not charged, the flag is true only when the wallet is
                        // not charged either.
                        if (walletCharged.equalsIgnoreCase("true")) {
                            showConfirmFlag = false;

                        } else {

                            showConfirmFlag = true;
                        }
                    }

                } else {
                    showConfirmFlag = false;

                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onCancelled() {
            schoolMerchantTask = null;

        }
    }

    /**
     * Loads the fee settings and the business name shown in titles and dialogs; it runs on start
     * and whenever wallet option "0" is selected.
     */
    public class MerchantProTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return apiClient.get("merchant_pro/details/" + merchantId, token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            merchantProTask = null;


            try {
                JSONArray data = new JSONArray(ret);
                ArrayList<HashMap<String, String>> hashMaps = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject merchant = data.getJSONObject(i);


                    merchantPremium = String.valueOf(merchant.getBoolean(("merchant_premium")));
                    premiumRate = merchant.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(merchant.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(merchant.getBoolean("veldevik_wallet_charged"));
                    // This is the only place merchantName is set, so titles and messages that use
                    // it depend on this task having finished.
                    merchantName = String.valueOf(merchant.getString("business_name"));


                    hashMaps.add(map);


                }
                // The payer is shown the extra charge only when the premium merchant does not carry it
                if (merchantPremium.equalsIgnoreCase("true")) {
                    // The wallet-charged value is loaded but not used in this decision, unlike in
                    // SchoolMerchantTask.
                    if (merchantCharged.equalsIgnoreCase("true")) {


                        showConfirmFlag = false;




                    } else {

                        showConfirmFlag = true;
                    }

                } else {
                    showConfirmFlag = false;

                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }



        }

        @Override
        protected void onCancelled() {
            merchantProTask = null;

        }
    }

    /**
     * Posts the entered student code to the school's verify endpoint and, on success, fills the
     * student card and reveals the payment form.
     */
    public class StudentVerifyTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        StudentVerifyTask(JSONObject input) {

            payload = input;
        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.post(payload, "school/verify_student_id/" + merchantId, token);
        }

        @Override
        protected void onPostExecute(final String ret) {
            studentTask = null;

            // The form stays hidden while the response is parsed. It is restored below after the
            // success, error or other branch.
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            String status = null;


            try {
                // A reply without a "status" key, or one that is not JSON, leaves status null and
                // goes to the raw-error branch.
                status = new JSONObject(ret).getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // A reply that is not JSON leaves status null and is shown as an error below.
            if ("success".equalsIgnoreCase(status)) {

                try {
                    JSONObject reply = new JSONObject(ret);
                    reply.getString("status");

                    // A missing key in "data" stops the reads here; the fields read so far keep
                    // their new values and the rest keep their old ones.
                    JSONObject dataObject = reply.getJSONObject("data");
                    balanceIncome = dataObject.getString("balance_income");
                    expectedIncome = dataObject.getString("expected_income");
                    receivedIncome = dataObject.getString("received_income");
                    studentImage = dataObject.getString("student_image");
                    studentName = dataObject.getString("student_name");
                    studentClass = dataObject.getString("student_class");
                    studentCode = dataObject.getString("student_code");
                    schoolTerm = dataObject.getString("school_term");

                    // Known term codes become display text, for example "first_term" becomes
                    // "FIRST TERM"; any other value is shown unchanged.
                    if (schoolTerm.equalsIgnoreCase("second_term")) {
                        schoolTerm = "SECOND TERM";

                    } else if (schoolTerm.equalsIgnoreCase("first_term")) {
                        schoolTerm = "FIRST TERM";

                    } else if (schoolTerm.equalsIgnoreCase("third_term")) {
                        schoolTerm = "THIRD TERM";

                    }

                    schoolYear = dataObject.getString("school_year");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (semiProduction.equalsIgnoreCase("true")) {

                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView action_bar_title = findViewById(R.id.action_bar_title);
                    action_bar_title.setText("Pay School Fees to: \n" + merchantName);


                } else {

                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView action_bar_title = findViewById(R.id.action_bar_title);
                    action_bar_title.setText("Pay School Fees to: \n" + merchantName);
                }



                // A JSON null comes back from getString as the text "null", so no image is
                // requested then and the view keeps its current picture.
                if (!studentImage.equalsIgnoreCase("null")) {
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                    options.placeholder(R.drawable.user);

                    // The relative image path from the reply is appended to a fixed host to build
                    // the address Glide loads.
                    imageUrl = "https://app.example" + studentImage;
                    com.bumptech.glide.Glide.with(scan2paypdtnActivity.this)
                            .setDefaultRequestOptions(options)
                            .load(imageUrl)
                            .into(profileImage);
                }
                balanceView.setText("UGX " + balanceIncome);
                paidView.setText("UGX " + receivedIncome);
                expectedView.setText("UGX " + expectedIncome);
                // Name, class and code are joined with slashes, for example "Jane/P5/1234".
                nameView.setText(studentName + "/" + studentClass + "/" + studentCode);
                termYearView.setText(schoolTerm + " of " + schoolYear);
                amountLayout.setVisibility(View.VISIBLE);
                payFromLabel.setVisibility(View.VISIBLE);
                fromSpinner.setVisibility(View.VISIBLE);
                numberLayout.setVisibility(View.VISIBLE);
                phoneLabel.setVisibility(View.VISIBLE);
                reasonLayout.setVisibility(View.VISIBLE);
                // The reason is fixed to "School Fees", locked and hidden, so it still passes the
                // required-field check in the pay handler.
                reasonInput.setText("School Fees");
                reasonInput.setEnabled(false);
                reasonLayout.setVisibility(View.GONE);
                infoCard.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.VISIBLE);
                studentIdLayout.setVisibility(View.GONE);
                // Writing the verified code back and locking the field ensures the pay handler
                // reads the same code into studentId.
                studentIdInput.setText(studentCode);
                studentIdInput.setEnabled(false);
                verifyButton.setVisibility(View.GONE);


            } else {
                // An "error" status means the code was not found for this school; the form is
                // restored below so another code can be tried.
                if ("error".equalsIgnoreCase(status)) {


                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(scan2paypdtnActivity.this);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setTitle("Verification Results");
                    alertDialogBuilder.setMessage("We have found no student with Code: " + studentId + " in " + merchantName);

                    alertDialogBuilder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                } else {

                    // Any other reply is shown raw, and the form is restored here because the
                    // return skips the shared restore below.
                    Toasty.error(getApplicationContext(), ret, Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    return;
                }
                }
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            }

        @Override
        protected void onCancelled() {
            studentTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts ten-digit numbers starting 077 or 078, for example "0771234567".
     */
    Pattern mobilePattern = Pattern.compile("^07[7-8]\\d{7}$");
    /**
     * A second pattern for other ten-digit 07 numbers, for example "0701234567"; the pay handler
     * accepts a match on either pattern.
     */
    Pattern mobilePattern2 = Pattern.compile("^07[0|5]\\d{7}$");

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's back arrow, enabled in onCreate, closes this screen and returns to the
        // previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }
    }

}
