/*
 * Lets a user pay a merchant from their wallet and, for merchants flagged as schools, first checks
 * a student payment code. onCreate hides every input and then starts three background requests:
 * one reads the wallet balance, one reads the merchant's charge flags and one reads the merchant's
 * school flag. Their onPostExecute handlers fill shared fields and reveal either the student-code
 * form or the payment form. In school mode, a successful VerifyStudentTask fills the student card
 * and reveals the payment form with the code and reason locked. The save button validates the
 * form, then either asks SchoolChargeTask for a transaction charge before confirming or confirms
 * at once, and submitPayment posts the request through PaymentTask.
 */
package com.veldevik.veldevik.tap2paypdtn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.activities.WalletOption;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested AsyncTask classes write results such as walletBalance, premiumRate, chargeRequired
 * and schoolMode into fields shared with the whole activity. The save handler and submitPayment
 * read those fields, so what they do depends on which server replies have already arrived when the
 * user taps.
 */
public class tap2paypdtnActivitySchool extends AppCompatActivity {
    /**
     * Read once in onCreate. The save handler and verifyStudent both use this snapshot, and
     * initData does not refresh it.
     */
    Boolean connected;

    String phone,imageUrl,createdBy,note,businessName,schoolYear,term,totalAmount;
    EditText numberInput, amountInput, reasonInput,studentIdInput;
    Button saveButton,verifyButton;
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    /**
     * paymentSource holds the value of the selected spinner option, "0" or "1". The validation,
     * the charge total and the request body all branch on it.
     */
    String collectionKey, token, prefsName, savedPhone, amount, studentCodeText,paymentSource;
    NetworkChecker networkChecker;
    ApiClient apiClient;

    ActionBar actionBar;
    Spinner payFromSpinner;
    WalletDetailsTask walletTask = null;

    /**
     * Static, so it takes the activity as a parameter. The save handler and verifyStudent both
     * call it before they check any input.
     */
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

    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    ScrollView scrollView;
    MerchantDetailsTask merchantTask;
    MerchantProDetailsTask merchantProTask;
    MerchantChargeCheckTask chargeCheckTask;
    SchoolChargeTask chargeTask;
    VerifyStudentTask verifyTask;
    PaymentTask paymentTask;
    TextInputLayout reasonLayout, amountLayout, numberLayout, studentIdLayout;
    Bundle extras;
    /**
     * Set true in onCreate, so every onRestart after creation reloads the token and the wallet
     * balance through initData.
     */
    Boolean shouldRefresh = false;
    Map<String, String> extraParams = new HashMap<>();
    /**
     * refId is a fresh random UUID for each charge or payment request. The task that reads the
     * reply looks for this id in the lowercased response, which works because UUID strings are
     * already lowercase.
     */
    String refId, semiProduction,premiumRate,merchantPremium,merchantCharged,walletCharged,walletBalance,chargeAmount;
    private TextView phoneLabel,payFromLabel;
    /**
     * Turns true only when MerchantDetailsTask reads is_school as true. It then makes the student
     * code required on save and makes a successful payment open the school payments list.
     */
    private Boolean schoolMode = false;
    /**
     * Starts true in onCreate and is overwritten by whichever merchant_pro reply is handled last.
     * While it is true, save fetches a charge before showing the confirmation.
     */
    private Boolean chargeRequired = false;
    private CircleImageView profilePic;
    TextView codeView;
    String isBusiness,isSchool,studentName,studentClass,studentCode,studentImage,expectedIncome,receivedIncome,balanceIncome;
    CardView studentCard;
    TextView balanceView,expectedView,paidView,nameView,classView,studentCodeView,termYearView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);

        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);
        studentIdLayout = findViewById(R.id.viewStudentID);
        phoneLabel = findViewById(R.id.viewPhoneno);

        studentIdInput = findViewById(R.id.editStudentID);
        studentIdInput.clearFocus();

        payFromLabel = findViewById(R.id.tvpayfrom);
        payFromSpinner = findViewById(R.id.payfrom_spinner);
        // The adapter is set here, before the selection listener is attached further down in
        // onCreate.
        populatePayFromSpinner();

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        // *** configure the action bar here ***
        actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        // network checker
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        connected = networkChecker.isConnected();



        prefsName = UserPrefs.getLoginName(this);
        // The preferences are decrypted with the login name as the password. An empty token is
        // used when none is stored, and every request in this class sends that token.
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(prefsName).build();
        token = prefs.getString("PP_TOKEN", "");
        savedPhone = UserPrefs.getLoginName(this);


        saveButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);
        numberInput = findViewById(R.id.editNumber);
        // The phone field starts with the stored login name. The save handler checks it against
        // the phone patterns like any typed number.
        numberInput.setText(savedPhone);

        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);

        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();

        studentCard = findViewById (R.id.StudentCard);
        balanceView = findViewById (R.id.textViewStudentBalance);
        expectedView = findViewById (R.id.textViewStudentExpected);
        paidView = findViewById (R.id.textViewStudentPaid);
        nameView = findViewById (R.id.textViewStudentName);
        classView = findViewById (R.id.textViewStudentClass);
        studentCodeView = findViewById (R.id.textViewStudentCode);
        termYearView = findViewById (R.id.textViewStudentTermYear);
        profilePic = findViewById(R.id.profilepic);



        shouldRefresh = true;

        codeView = findViewById(R.id.textViewCode);
        // get extras
        extras = getIntent().getExtras();

        // All four extras are cast to String. createdBy goes into the path of every merchant and
        // school endpoint, and semiProduction is compared here and in the tasks.
        if(extras != null){
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            businessName = (String) extras.get("business_name");
            semiProduction = (String) extras.get("is_semi_production");
        }



        actionBar.setDisplayShowCustomEnabled(true); //enable it to display a
        // custom view in the action bar.
        if (semiProduction.equalsIgnoreCase("true")) {
            actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
            TextView textTitle = findViewById(R.id.action_bar_title); //the title view
            textTitle.setText("Send Payment to: \n" + businessName);
        } else {
            actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
            TextView textTitle = findViewById(R.id.action_bar_title); //the title view
            textTitle.setText("Send Payment to: \n" + businessName);
        }


        // Every input starts hidden. MerchantDetailsTask decides which set to reveal, so if its
        // reply cannot be parsed the screen stays empty under the Initiating title.
        payFromLabel.setVisibility(View.GONE);
        payFromSpinner.setVisibility(View.GONE);
        verifyButton.setVisibility(View.GONE);
        studentIdLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneLabel.setVisibility(View.GONE);
        studentCard.setVisibility(View.GONE);

        actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
        TextView textTitle = findViewById(R.id.action_bar_title); //the title view
        textTitle.setText("Initiating ... ");



        final Calendar calendar = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        // Forced true before any merchant_pro reply arrives, so a save made before that reply
        // still fetches a charge.
        chargeRequired = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Three requests start together behind one blocking dialog. Only MerchantDetailsTask
        // closes that dialog, in both onPostExecute and onCancelled.
        walletTask = new WalletDetailsTask();
        walletTask.execute((Void) null);
        chargeCheckTask = new MerchantChargeCheckTask();
        chargeCheckTask.execute((Void) null);
        merchantTask = new MerchantDetailsTask();
        merchantTask.execute((Void) null);


        payFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                WalletOption spinnerPayment = (WalletOption) parent.getSelectedItem();

                // getValue gives the option's value string. The adapter built in
                // populatePayFromSpinner holds only the Wallet option, whose value is 1.
                paymentSource  = spinnerPayment.getValue();

                // Option 0 shows the phone field and rereads the charge flags with
                // MerchantChargeCheckTask, which ignores the wallet-charged flag.
                if (paymentSource.equalsIgnoreCase("0")) {

                    numberLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    paymentSource = "0";
                    progressDialog = new ProgressDialog(tap2paypdtnActivitySchool.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    chargeCheckTask = new MerchantChargeCheckTask();
                    chargeCheckTask.execute((Void) null);
                    progressDialog.dismiss();
                }

                if (paymentSource.equalsIgnoreCase("1")) {
                    // Paying from the wallet hides the phone field, but the save handler still
                    // validates whatever the field holds. MerchantProDetailsTask then reads the
                    // flags, including the wallet-charged one.
                    numberLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    paymentSource = "1";
                    progressDialog = new ProgressDialog(tap2paypdtnActivitySchool.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    merchantProTask = new MerchantProDetailsTask();
                    merchantProTask.execute((Void) null);
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // Nothing
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStudent();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both patterns need the whole text to be ten digits starting with 07. The first
                // takes the 077 and 078 prefixes, so 0781234567 passes, and the second takes the
                // characters listed in its bracket class after 07.
                String mtnRegex = "^07[7-8]\\d{7}$";

                String airtelRegex = "^07[0|5]\\d{7}$";

                final Pattern mtnPattern = Pattern.compile(mtnRegex);

                final Pattern airtelPattern = Pattern.compile(airtelRegex);

                amount = amountInput.getText().toString();

                phone = numberInput.getText().toString();

                note = reasonInput.getText().toString();

                studentCodeText = studentIdInput.getText().toString();

                // Store values attempting the pay.
                View focusView = null;

                tap2paypdtnActivitySchool.hideKeyboard(tap2paypdtnActivitySchool.this);

                // Every check below runs even after an earlier one fails, so several fields can be
                // marked at once. Focus goes to the field of the last check that failed.
                boolean cancel = false;
                // Check for a valid amount.

                if (TextUtils.isEmpty(amount)) {

                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                } else if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) < 500) {

                    // 500 is the smallest accepted amount, and 500 itself passes. Text that is not
                    // a whole number of at most nine digits, such as 500.5, is refused the same way.
                    es.dmoral.toasty.Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountInput;
                    cancel = true;
                }

                // Check for a valid phone.
                if (TextUtils.isEmpty(phone)) {

                    // setError marks the field itself. A wrong amount or phone format only raises
                    // a toast and leaves the field unmarked.
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;

                } else {

                    Matcher mtnMatcher = mtnPattern.matcher(phone);
                    Matcher airtelMatcher = airtelPattern.matcher(phone);

                    if (mtnMatcher.matches() || airtelMatcher.matches()) {
                        // it works.
                    } else {

                        es.dmoral.toasty.Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();

                        focusView = numberInput;
                        cancel = true;
                    }
                }

                // Check for a valid Reason.
                if (TextUtils.isEmpty(note)) {

                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }


                // Check for a valid student code.
                if ( schoolMode ) {
                    if (TextUtils.isEmpty(studentCodeText)) {

                        studentIdInput.setError(getString(R.string.error_field_required));
                        focusView = studentIdInput;
                        cancel = true;
                    }
                }

                if (paymentSource.equalsIgnoreCase("0") && amount.matches("\\d{1,9}") && premiumRate != null){
                    // The charge is rounded up to a whole unit: rate 0.5 and amount 501 give
                    // ceil(250.5) = 251, so totalAmount is 752. premiumRate is filled only by the
                    // merchant_pro tasks; until one of them has, no total is worked out.
                    int premiumCharge = (int)Math.ceil(Float.valueOf(premiumRate) * Integer.parseInt(amount));
                    // The amount regex caps the value at 999999999, which is below the int limit
                    // of 2147483647, so parseInt cannot overflow on the amount.
                    totalAmount = String.valueOf(premiumCharge + Integer.valueOf(amount));
                }

                if (paymentSource.equalsIgnoreCase("1") && amount.matches("\\d{1,9}") && walletBalance != null){

                    try {
                        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                        Number number = nf.parse(walletBalance);
                        Integer walletBalanceInt=number.intValue();
                        // The balance is parsed with US grouping, so "12,500.75" becomes 12500
                        // once intValue drops the fraction. An amount equal to the balance passes;
                        // only a larger one blocks. If parsing throws, or the balance was never
                        // fetched, this check is skipped.
                        if(Integer.parseInt(amount) > walletBalanceInt){
                            focusView = amountInput;
                            cancel = true;
                            es.dmoral.toasty.Toasty.normal(getApplicationContext(),"Please make sure the amount is less than your wallet balance",Toast.LENGTH_LONG).show();
                        }
                    }catch (ParseException e){
                        e.printStackTrace();
                    }

                }

                // Each check that sets cancel also sets focusView, so focusView is set whenever
                // this branch runs.
                if (cancel) {
                    // There was an error; don't send to server and focus error
                    focusView.requestFocus();
                } else {
                    // send to server

                    // check for internet
                    if (connected) {

                        // When a charge is due, confirmation waits for SchoolChargeTask, which
                        // shows both the amount and the charge. Otherwise the confirmation is
                        // shown at once with no charge line.
                        if(chargeRequired){
                            progressDialog.setTitle("Please wait");
                            progressDialog.setMessage("Fetching Charge ...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            fetchChargeThenPay();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivitySchool.this);
                            builder.setCancelable(true);
                            builder.setTitle("Pay Confirmation");
                            builder.setMessage("Are you sure you want to pay School fees amount UGX " + amount + " to merchant account of " + businessName);
                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            submitPayment();
                                        }
                                    });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            // getButton returns the dialog buttons only after show has built them,
                            // so the colouring has to come after show.
                            alert.getButton(alert.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                            alert.getButton(alert.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
                        }

                    } else {
                        // No request is sent, and the form keeps its values so the user can retry.
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }
                }

            }
        });
    }

    /**
     * Reloads the token from encrypted preferences and fetches the wallet balance again. Merchant
     * flags, the charge state and the visible form are left as they are.
     */
    public void initData() {
        prefsName = UserPrefs.getLoginName(this);
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(prefsName).build();
        token = prefs.getString("PP_TOKEN", "");

        apiClient = new ApiClient(this);

        walletTask = new WalletDetailsTask();
        walletTask.execute((Void) null);
    }

    /**
     * Posts the entered student code to this merchant's verification endpoint. VerifyStudentTask
     * then uses the reply to unlock the payment form.
     */
    private void verifyStudent() {
        studentCodeText = studentIdInput.getText().toString();


        hideKeyboard(tap2paypdtnActivitySchool.this);


        View focusView = null;

        boolean cancel = false;
        // Check for a valid student id.

        if (TextUtils.isEmpty(studentCodeText)) {

            studentIdInput.setError(getString(R.string.error_field_required));
            focusView = studentIdInput;
            cancel = true;
        }



        if (cancel) {
            // There was an error; don't send to server and focus error
            focusView.requestFocus();
        } else {
            // send to server

            // check for internet
            if (connected) {

                //prepare json object
                JSONObject data = new JSONObject();
                try {
                    data.put("student_code", studentCodeText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // The form stays hidden behind the progress bar until VerifyStudentTask restores
                // it in onPostExecute or onCancelled.
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);

                // create task and send
                verifyTask = new VerifyStudentTask(data);
                verifyTask.execute((Void) null);
            } else {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
            }
        }
    }

    /**
     * Asks the server for the fee on this amount. The random ref_id lets SchoolChargeTask
     * recognise its reply, and that task closes the progress dialog the save handler opened.
     */
    private void fetchChargeThenPay() {
        JSONObject data = new JSONObject();
        try {
            // pick values
            refId = String.valueOf(UUID.randomUUID());
            data.put("ref_id",refId);
            data.put("amount", amount);
            System.out.println(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // create task and send
        chargeTask = new SchoolChargeTask(data);
        chargeTask.execute((Void) null);
    }

    /**
     * Builds the payment body from the values the save handler stored (amount, phone, note and
     * student code), adds paymentSource as wallet_charge and hands the body to PaymentTask. A new
     * refId replaces the one used for the charge request.
     */
    private void submitPayment() {
        // prepare json object
        JSONObject data = new JSONObject();
        try {


            // pick values
            if (paymentSource.equalsIgnoreCase("0")) {
                data.put("amount", amount);
            }
            // pick values
            if (paymentSource.equalsIgnoreCase("1")) {
                data.put("amount", amount);
            }

            // replaceFirst swaps the leading 0 for 256, so 0771234567 is sent as partyId
            // 256771234567. A number that does not start with 0 is not sent as partyId at all.
            if (phone.startsWith("0")) {
                phone = phone.replaceFirst("(0)", "256");
                data.put("partyId", phone);
            }

            // In school mode this is the code the server confirmed. For other merchants it is
            // whatever the hidden field holds, which may be empty.
            data.put("student_id",studentCodeText);

            data.put("payeeNote", note);
            data.put("payerMessage", businessName);
            data.put("wallet_charge", paymentSource);

            // pick values
            refId = String.valueOf(UUID.randomUUID());
            data.put("ref_id",refId);

            System.out.println(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = getApplicationContext();
        es.dmoral.toasty.Toasty.normal(context, "Please wait ...",
                Toast.LENGTH_LONG).show();

        // The form stays hidden until PaymentTask finishes or is cancelled.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // create task and send
        paymentTask = new PaymentTask(data);
        paymentTask.execute((Void) null);
    }

    /**
     * Offers a single Wallet option with value 1. When the spinner selects that option, the
     * listener set in onCreate runs.
     */
    private void populatePayFromSpinner(){
        List<WalletOption> walletOptionList = new ArrayList<WalletOption>();
        walletOptionList.add(new WalletOption("1", "Wallet"));
        ArrayAdapter<WalletOption> walletOptionAdapter
                = new ArrayAdapter<WalletOption>(this,R.layout.spinner_item_pay, walletOptionList);
        payFromSpinner.setAdapter(walletOptionAdapter);
    }

    /**
     * Reads the wallet reply as a JSON array and keeps the current_balance of its last element in
     * walletBalance. An empty array, or any parse failure, leaves the previous value untouched;
     * the failure is only logged.
     */
    public void parseBalance(String balance) {
        new DecimalFormat("#,###,###");
        try {
            JSONArray jsonData = new JSONArray(balance);
            ArrayList<HashMap<String, String>> rows = new
                    ArrayList<HashMap<String, String>>();

            for (int i = 0; i < jsonData.length(); i++) {
                final HashMap<String, String> row = new HashMap<String, String>();
                JSONObject jsonObj = jsonData.getJSONObject(i);

                walletBalance = jsonObj.getString("current_balance");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and goes back to the previous one.
            case android.R.id.home:
                // close this activity and return to preview activity (if there is any)
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // shouldRefresh is already true after onCreate, so each return to this screen refetches
        // the wallet balance.
        if (shouldRefresh) {
            initData();
        }
    }

    /**
     * Sends the school fees payment request from the wallet.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject data;

        PaymentTask(JSONObject data){
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... params) {
            // createdBy selects the merchant in the path, and the reply is handled as plain text.
            return apiClient.post(data, "collections_wallet/merchant_requests_wallet_school/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String response) {
            paymentTask = null;
            // check
            if (response.toLowerCase().contains(refId)) {

                if (response.toLowerCase().contains("success")) {
                    Context context = getApplicationContext();
                    es.dmoral.toasty.Toasty.success(context, "Payment Success",
                            Toast.LENGTH_LONG, true).show();

                    Intent intent;

                    if (schoolMode) {
                        JSONObject tags = new JSONObject();

                        try {
                            tags.put("school_paid", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Tags the push-notification user with school_paid set to 1 before the
                        // list screen opens.
                        OneSignal.sendTags(tags);
                        intent = new Intent(tap2paypdtnActivitySchool.this,schoolpaymentstap2paypdtnListActivity.class);

                        intent.putExtra("sent_in","sent_in");
                        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from
                        // the list does not return here. The business path uses CLEAR_TOP instead
                        // and passes the merchant extras along.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    else {
                        JSONObject tags = new JSONObject();

                        try {
                            tags.put("business_paid", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                        intent = new Intent(tap2paypdtnActivitySchool.this, tap2paypdtnListActivityPayments.class);
                        intent.putExtra("collection_key", collectionKey);
                        intent.putExtra("created_by", createdBy);
                        intent.putExtra("business_name", businessName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    }

                    startActivity(intent);
                    finish();

                } else if (response.toLowerCase().contains("failed")){

                    // The same error toast is queued three times, for i from 0 to 2, so it shows
                    // three times in a row. Its text depends on whether a charge applied.
                    for (int i = 0; i <= 2; i++) {

                        Context context = getApplicationContext();
                        String message = "";
                        if (chargeRequired){
                             message = "Error: Insufficient Wallet Balance; Please make sure (wallet balance) is greater than (Charges + School fees amount to be paid).";

                        } else {
                             message = "Error: Insufficient Wallet Balance; Please make sure (wallet balance) is greater than (School fees amount to be paid).";

                        }
                        es.dmoral.toasty.Toasty.error(context, message,
                                Toast.LENGTH_LONG, true).show();

                    }
                    // After a failed payment the user is sent to the main screen with the merchant
                    // extras, and this activity finishes.
                    Intent intent = new Intent(tap2paypdtnActivitySchool.this,MainActivity.class);


                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    finish();

                }else {
                    Context context = getApplicationContext();
                    es.dmoral.toasty.Toasty.error(context, response,
                            Toast.LENGTH_LONG, true).show();
                }
            } else {
                Context context = getApplicationContext();
                es.dmoral.toasty.Toasty.error(context, response,
                        Toast.LENGTH_LONG, true).show();
            }

            // Runs on every path, including after finish, so the form reappears whenever the
            // activity stays open.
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
     * Posts the amount and ref_id to the charge endpoint. If the reply carries that ref_id and a
     * charge field, it shows the confirmation with the charge, and YES calls submitPayment.
     */
    public class SchoolChargeTask extends AsyncTask<Void, Void, String> {
        JSONObject data;

        SchoolChargeTask(JSONObject data){
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.post(data, "school_fees_charge/", token);
        }


        @Override
        protected void onPostExecute(final String response) {
            paymentTask = null;
            // check
            if (response.toLowerCase().contains(refId)) {
                try {


                    JSONObject jsonObject = new JSONObject(response.toString());
                    chargeAmount = jsonObject.getString("charge");
                    progressDialog.dismiss();
                    // chargeRequired is read again here. If a merchant_pro reply cleared it after
                    // the save tap, only the dialog closes and nothing is confirmed.
                    if(chargeRequired){
                        AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivitySchool.this);
                        builder.setCancelable(true);
                        builder.setTitle("Pay Confirmation");
                        builder.setMessage("Are you sure you want to pay School fees amount UGX " + amount + " to merchant account of " + businessName + " \n " +
                                "You will be Charged UGX " + chargeAmount + " for this transaction");
                        builder.setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        submitPayment();
                                    }
                                });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        alert.getButton(alert.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                        alert.getButton(alert.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
                    }


                } catch (JSONException err) {
                    // A reply that has the refId but no charge field ends here: the dialog closes
                    // and no message is shown.
                    err.printStackTrace();
                    progressDialog.dismiss();
                }

            } else {
                progressDialog.dismiss();
                Context context = getApplicationContext();
                es.dmoral.toasty.Toasty.error(context, "Error",
                        Toast.LENGTH_LONG, true).show();
            }


        }


        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the wallet details for the token's user and stores the balance through parseBalance.
     * The save handler's balance check depends on this value.
     */
    public class WalletDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("user/wallet_details/", token);
        }

        @Override
        protected void onPostExecute(final String response) {
            walletTask = null;

            parseBalance(response);

        }
        @Override
        protected void onCancelled() {

            walletTask = null;
        }
    }

    /**
     * Reads the merchant's type flags and sets up the screen. Schools get only the student code
     * field and the verify button, and other merchants get the full payment form.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("merchant/details/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String response) {
            merchantTask = null;

            try {
                JSONArray jsonData = new JSONArray(response);
                ArrayList<HashMap<String, String>> rows = new
                        ArrayList<HashMap<String, String>>();

                // Only the last element's flags survive the loop. An empty array leaves isSchool
                // null, the comparison below then throws, and the general catch skips the layout
                // switch.
                for (int i = 0; i < jsonData.length(); i++) {
                    final HashMap<String, String> row = new HashMap<String, String>();
                    JSONObject jsonObj = jsonData.getJSONObject(i);

                    isBusiness = jsonObj.getString("is_business");
                    isSchool = jsonObj.getString("is_school");
                    rows.add(row);
                }

                if (isSchool.equalsIgnoreCase("true")){
                    schoolMode = true;
                    saveButton.setVisibility(View.GONE);
                    amountLayout.setVisibility(View.GONE);
                    payFromLabel.setVisibility(View.GONE);
                    payFromSpinner.setVisibility(View.GONE);
                    numberLayout.setVisibility(View.GONE);
                    reasonLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    studentCard.setVisibility(View.GONE);

                    actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
                    TextView textTitle = findViewById(R.id.action_bar_title); //the title view
                    textTitle.setText("Verify your Student Payment Code for: \n" + businessName);

                    studentIdLayout.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);
                } else {
                    verifyButton.setVisibility(View.GONE);
                    studentIdLayout.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.VISIBLE);
                    payFromLabel.setVisibility(View.VISIBLE);
                    payFromSpinner.setVisibility(View.VISIBLE);
                    numberLayout.setVisibility(View.VISIBLE);
                    reasonLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    studentCard.setVisibility(View.GONE);
                    if (semiProduction.equalsIgnoreCase("true")) {
                        actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
                        TextView textTitle = findViewById(R.id.action_bar_title); //the title view
                        textTitle.setText("Send Payment to: \n" + businessName);
                    } else {
                        actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
                        TextView textTitle = findViewById(R.id.action_bar_title); //the title view
                        textTitle.setText("Send Payment to: \n" + businessName);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These run after any outcome, so the blocking dialog from onCreate closes once the
            // reply has been handled.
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
     * Started when the Wallet option is selected. It calls the same endpoint as
     * MerchantChargeCheckTask but also reads the wallet-charged flag when deciding whether a
     * charge applies.
     */
    public class MerchantProDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("merchant_pro/details/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String response) {
            merchantProTask = null;

            try {
                JSONArray jsonData = new JSONArray(response);
                ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < jsonData.length(); i++) {
                    final HashMap<String, String> row = new HashMap<String, String>();
                    JSONObject jsonObj = jsonData.getJSONObject(i);

                    // getBoolean throws if a flag is missing or not boolean-like. The catch then
                    // leaves chargeRequired unchanged, though the fields read earlier in the same
                    // element may already have new values.
                    merchantPremium = String.valueOf(jsonObj.getBoolean("merchant_premium"));
                    premiumRate = jsonObj.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(jsonObj.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(jsonObj.getBoolean("veldevik_wallet_charged"));

                    rows.add(row);
                }

                // A charge applies only to a premium merchant for whom both the merchant-charged
                // and wallet-charged flags are false. For example, premium true, merchant charged
                // false and wallet charged true gives false here, while MerchantChargeCheckTask
                // gives true for the same reply.
                if (merchantPremium.equalsIgnoreCase("true")) {
                    if (merchantCharged.equalsIgnoreCase("true")){
                        chargeRequired = false;
                    } else if (walletCharged.equalsIgnoreCase("true")){
                        chargeRequired = false;
                    } else {
                        chargeRequired = true;
                    }
                } else {
                    chargeRequired = false;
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
     * Started in onCreate and again when option 0 is selected. It requires a charge for a premium
     * merchant unless the merchant itself is charged, and ignores the wallet-charged flag.
     */
    public class MerchantChargeCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("merchant_pro/details/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String response) {
            chargeCheckTask = null;

            try {
                JSONArray jsonData = new JSONArray(response);
                ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < jsonData.length(); i++) {
                    final HashMap<String, String> row = new HashMap<String, String>();
                    JSONObject jsonObj = jsonData.getJSONObject(i);

                    merchantPremium = String.valueOf(jsonObj.getBoolean("merchant_premium"));
                    premiumRate = jsonObj.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(jsonObj.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(jsonObj.getBoolean("veldevik_wallet_charged"));

                    rows.add(row);
                }

                // For example, premium true with merchant charged false gives true, while premium
                // false gives false whatever the other flags say.
                if (merchantPremium.equalsIgnoreCase("true")) {
                    if (merchantCharged.equalsIgnoreCase("true")){
                            chargeRequired = false;
                    } else {
                        chargeRequired = true;
                    }
                } else {
                    chargeRequired = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        @Override
        protected void onCancelled() {
            chargeCheckTask = null;


        }
    }

    /**
     * Sends the student code for verification. On success it fills the student card and reveals
     * the payment form with the verified code.
     */
    public class VerifyStudentTask extends AsyncTask<Void, Void, String> {
        JSONObject data;

        VerifyStudentTask(JSONObject data){
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.post(data, "school/verify_student_id/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String response) {
            verifyTask = null;

            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            // check
            String status = null;
            try {
                JSONObject jsonObj = new JSONObject(response);

                // A reply that is not a JSON object, or that has no status, leaves status null.
                // That falls to the last branch, which shows the raw reply.
                status = jsonObj.getString("status");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if ("success".equalsIgnoreCase(status)) {
                // parse json and continue

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    jsonObj.getString("status");

                    JSONObject dataJson = jsonObj.getJSONObject("data");

                    balanceIncome = dataJson.getString("balance_income");
                    expectedIncome = dataJson.getString("expected_income");
                    receivedIncome = dataJson.getString("received_income");
                    studentImage = dataJson.getString("student_image");
                    studentName = dataJson.getString("student_name");
                    studentClass = dataJson.getString("student_class");
                    studentCode = dataJson.getString("student_code");
                    term = dataJson.getString("school_term");
                    // Only the three known term codes are reworded; any other value is shown as
                    // received.
                    if (term.equalsIgnoreCase("second_term")) {
                        term = "SECOND TERM";
                    } else if (term.equalsIgnoreCase("first_term")) {
                        term = "FIRST TERM";
                    } else if (term.equalsIgnoreCase("third_term")) {
                        term = "THIRD TERM";
                    }

                    schoolYear = dataJson.getString("school_year");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (semiProduction.equalsIgnoreCase("true")) {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
                    TextView textTitle = findViewById(R.id.action_bar_title); //the title view
                    textTitle.setText("Pay School Fees to: \n" + businessName);
                } else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);  //add the custom view
                    TextView textTitle = findViewById(R.id.action_bar_title); //the title view
                    textTitle.setText("Pay School Fees to: \n" + businessName);
                }


                // Android's getString returns the text null for a JSON null, so that text means
                // there is no image. Otherwise the path is appended to the image host and Glide
                // loads it, showing the user drawable as a placeholder.
                if (!studentImage.equalsIgnoreCase("null")){
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                    options.placeholder(R.drawable.user);

                    imageUrl = "https://fees.example" + studentImage;
                    com.bumptech.glide.Glide.with(tap2paypdtnActivitySchool.this).setDefaultRequestOptions(options).load(imageUrl).into(profilePic);

                }
                balanceView.setText("UGX " + balanceIncome);
                paidView.setText("UGX " + receivedIncome);
                expectedView.setText("UGX " + expectedIncome);
                // Name, class and code are joined with slashes into one line on the student card.
                nameView.setText(studentName + "/" + studentClass + "/" + studentCode);
                termYearView.setText(term + " of " + schoolYear);



                amountLayout.setVisibility(View.VISIBLE);
                payFromLabel.setVisibility(View.VISIBLE);
                payFromSpinner.setVisibility(View.VISIBLE);
                numberLayout.setVisibility(View.VISIBLE);
                phoneLabel.setVisibility(View.VISIBLE);

                reasonLayout.setVisibility(View.VISIBLE);
                // The reason is fixed to School Fees, locked and hidden, so the save handler's
                // required-reason check passes without any input.
                reasonInput.setText("School Fees");
                reasonInput.setEnabled(false);
                reasonLayout.setVisibility(View.GONE);

                studentCard.setVisibility(View.VISIBLE);

                saveButton.setVisibility(View.VISIBLE);

                studentIdLayout.setVisibility(View.GONE);
                // The confirmed code replaces the typed one and is locked, so submitPayment sends
                // the code the server matched.
                studentIdInput.setText(studentCode);

                studentIdInput.setEnabled(false);
                verifyButton.setVisibility(View.GONE);



            } else if ("error".equalsIgnoreCase(status)){
                // Alert box: no student found
                AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivitySchool.this);
                builder.setCancelable(true);
                builder.setTitle("Verification Results");
                // studentCodeText is the code as typed. The student-code form stays in place so
                // the user can correct it and verify again.
                builder.setMessage("We have found no student with Code: " + studentCodeText + " in "+businessName);
                builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel(); }
                });
                builder.show();
            } else {
                Context context = getApplicationContext();
                es.dmoral.toasty.Toasty.error(context, response,
                        Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                // Unknown replies restore the form themselves and return early.
                return;
            }

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            verifyTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
