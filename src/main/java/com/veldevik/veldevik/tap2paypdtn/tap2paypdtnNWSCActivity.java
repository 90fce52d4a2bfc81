/*
 * Runs a two-step bill payment from a mobile-money number. First the user enters a customer
 * number, which the server checks; only after that do the amount field and pay button appear. On
 * start, MerchantDetailsTask loads merchant settings behind a blocking dialog. The verify button
 * runs validateCustomerNumber and ValidateCustomerTask, whose reply fills customerName,
 * customerNumber and transactionRef and switches the form to payment mode. The pay button checks
 * the inputs against the wallet balance from the launching intent, asks for confirmation, and
 * submitPayment posts the payment through SubmitPaymentTask with a fresh refId that the reply must
 * echo.
 */
package com.veldevik.veldevik.tap2paypdtn;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import es.dmoral.toasty.Toasty;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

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
 * Every network call runs in one of the three inner AsyncTask classes, whose onPostExecute runs on
 * the UI thread and changes this activity's views and fields directly. Each task sets its own
 * field to null when it ends or is cancelled, so that field is non-null only while a task of that
 * kind is pending.
 */
public class tap2paypdtnNWSCActivity extends AppCompatActivity {

    // UI references.
    Button saveButton, verifyButton;
    TextInputLayout amountLayout;
    TextInputLayout numberLayout;
    TextInputLayout reasonLayout;
    TextInputLayout customerIdLayout;
    NetworkChecker networkChecker;
    Map<String, String> extraValues = new HashMap<String, String>();
    Bundle extras;
    EncryptedPreferences prefs;
    ApiClient api;
    /**
     * These are filled from three places: intent extras in onCreate, the merchant and validation
     * replies, and the form inputs read in the save handler. refId is made again on every
     * submitPayment call.
     */
    String feeRate, walletBalance, businessName, airtimeCashbackRate, customerId, createdBy, isSemiProduction, interswitchCode, refId,
    customerName, customerNumber, paymentItem, transactionRef, balanceNarration, airtimeCashback, loginPhone, payeeNote, amount, phoneNumber;
    EditText amountField, numberField, reasonField, customerIdField;
    TextView phoneView,billerTitle,customerNameView,referenceView,outstandingBalanceView;
    CardView utilityCard;
    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    ScrollView scrollView;
    ActionBar actionBar;

    /**
     * Set once in onCreate from NetworkChecker; both the verify path and the pay path read this
     * stored value and do not check the connection again.
     */
    Boolean internetAvailable = false, internetAvailableCopy = false;
    /**
     * showFee copies feeFlag when the object is built, so both start false; when showFee is true,
     * the confirmation dialog adds a fee worked out from feeRate.
     */
    private Boolean feeFlag = false, showFee = feeFlag;
    private CircleImageView profileImage;
    private String token, customerMobile;

    MerchantDetailsTask merchantDetailsTask;
    SubmitPaymentTask submitTask;
    ValidateCustomerTask validateTask;

    Calendar calendar = Calendar.getInstance();
    Map<String, String> pendingParams = new HashMap<String, String>();
    Map<String, String> headers = new HashMap<String, String>();
    /**
     * A 10-digit number starting with 07. Only the MTN and Airtel patterns are checked against the
     * paying number.
     */
    Pattern mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
    /**
     * Checked together with mtnPattern in the save handler, and a paying number passes if either
     * pattern matches. For example, 0772123456 passes through mtnPattern, while 0712123456 matches
     * neither and is rejected.
     */
    Pattern airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");
    Pattern pattern079 = Pattern.compile("^07[9]\\d{7}$");
    Pattern pattern071 = Pattern.compile("^07[1]\\d{7}$");



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_nwsc);
        // Keeps the soft keyboard closed when the screen opens, even though customerIdField is the
        // first field to edit.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InternetConnectionChecker connChecker = new InternetConnectionChecker(this);
        // The dialog shown here is separate from internetAvailable, which is read below from
        // NetworkChecker and is the value the verify and pay paths use.
        connChecker.showNoInternetDialog();

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        phoneView = findViewById(R.id.viewPhoneno);
        customerIdField = findViewById(R.id.editCustomerID);
        customerIdField.clearFocus();
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitleTextView = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        api = new ApiClient(this);
        internetAvailable = networkChecker.isConnected();
        loginPhone = UserPrefs.getLoginName(this);
        // The encrypted store is opened with the login name as its password, so the token read
        // next belongs to the user currently logged in; that token is passed to all three requests
        // below.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginPhone).build();
        token = prefs.getString("PP_TOKEN", "");
        customerMobile = UserPrefs.getLoginName(this);

        saveButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);
        numberField = findViewById(R.id.editNumber);
        // The paying number is filled in with the login name; it must still match mtnPattern or
        // airtelPattern when the user presses pay.
        numberField.setText(customerMobile);
        amountField = findViewById(R.id.editAmount);
        amountField.clearFocus();
        amountField.setSelection(0);
        reasonField = findViewById(R.id.editReason);
        reasonField.clearFocus();
        utilityCard = findViewById(R.id.UtilityCard);
        billerTitle = findViewById(R.id.tvBillerTitle);
        customerNameView = findViewById(R.id.tvCustomerName);
        referenceView = findViewById(R.id.tvAirtimePhoneNumber);
        outstandingBalanceView = findViewById(R.id.tvOutstandingBal);
        profileImage = findViewById(R.id.profilepic);

        // Each extra below is cast to String, so launching with a value of another type for these
        // keys throws ClassCastException here; with no extras at all, the four fields stay null.
        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            isSemiProduction = (String) extras.get("is_semi_production");
            interswitchCode = (String) extras.get("interswitch_code");
        }

        actionBar.setDisplayShowCustomEnabled(true);
        // Start in verification mode: only the customer ID field and the verify button are
        // visible, and ValidateCustomerTask switches the layout to payment mode on success.
        saveButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        utilityCard.setVisibility(View.GONE);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView textviewTitle = findViewById(R.id.action_bar_title);
        textviewTitle.setText("Pay NWSC Bill");
        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);

        Calendar cal = Calendar.getInstance(); // creates calendar
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // formats the time as todays date
        String newDate = sdf.format(cal.getTime());  // converts the date as per above

        // The user cannot cancel this dialog, so it stays up until MerchantDetailsTask dismisses
        // it in onPostExecute or onCancelled, blocking the form while the merchant settings load.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        merchantDetailsTask = new MerchantDetailsTask();
        merchantDetailsTask.execute((Void) null);

        // The progress bar is hidden at once because the dialog above already covers the merchant
        // load; the bar is used again later for the verify and pay requests.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // The pay button starts hidden and only ValidateCustomerTask makes it visible, so a
        // verification must succeed before any payment can begin.
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateCustomerNumber();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every check below runs even after one fails, so several fields can be flagged at
                // once. focusView ends on the field of the last failed check: with an empty reason
                // and an amount above the balance, focus goes back to amountField.
                boolean cancel = false;
                View focusView = null;

                // Store the entered values.
                amount = amountField.getText().toString();
                phoneNumber = numberField.getText().toString();
                payeeNote = reasonField.getText().toString();
                customerId = customerIdField.getText().toString();

                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    amountField.setError(getString(R.string.error_field_required));
                    focusView = amountField;
                    cancel = true;
                }

                if (!TextUtils.isEmpty(amount)) {
                    // Text that isn't all digits, such as "12a", maps to 0, so the minimum check
                    // below rejects it. The nine-digit limit also keeps Integer.parseInt below the
                    // int overflow point.
                    int entAmount = amount.matches("\\d{1,9}") ? Integer.parseInt(amount) : 0;
                    // Amounts below 10000 UGX are rejected, and so is one of more than nine digits.
                    if (entAmount < 10000) {
                        Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to " +
                                "10000", Toast.LENGTH_LONG, true).show();
                        focusView = amountField;
                        cancel = true;
                    }
                }

                // Check for a valid phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    numberField.setError(getString(R.string.error_field_required));
                    focusView = numberField;
                    cancel = true;

                } else {
                    Matcher mtnMatcher = mtnPattern.matcher(phoneNumber);
                    Matcher airtelMatcher = airtelPattern.matcher(phoneNumber);
                    if (!mtnMatcher.matches() && !airtelMatcher.matches()) {
                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number to pay from; We support only MTN and Airtel mobile money", Toast.LENGTH_LONG, true).show();
                        focusView = numberField;
                        cancel = true;
                    }
                }

                // In payment mode reasonField is hidden but holds fixed text, so this check passes
                // there.
                if (TextUtils.isEmpty(payeeNote)) {
                    reasonField.setError(getString(R.string.error_field_required));
                    focusView = reasonField;
                    cancel = true;
                }

                // check amount to pay with wallet balance
                Integer bal = 0;
                try {
                    bal = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
                    if (amount.matches("\\d{1,9}")) {
                        int entAmount = Integer.parseInt(amount);
                        if (entAmount > bal) {
                            Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
                            focusView = amountField;
                            cancel = true;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {
                    if (!internetAvailable) {
                        api.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        AlertDialog dialog;
                        if (showFee) {
                            // The fee is the rate times the amount, rounded up to a whole unit.
                            // For example, a rate of 0.02 and an amount of 25010 give about 500.2,
                            // which is charged as 501.
                            Float rate = Float.valueOf(feeRate);
                            int currentAmount = Integer.parseInt(amount);
                            double feeRaw = rate * currentAmount;
                            int feeRounded = (int) Math.ceil(feeRaw);
                            String computedFee = String.valueOf(feeRounded);
                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnNWSCActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("Pay Confirmation");
                            builder.setMessage("Are sure you want to send mobile money UGX " + amount + " to merchant account of " + businessName + " \n You will be Charged UGX " + computedFee + " for this transaction");
                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Runs only after the user presses YES; submitPayment
                                            // reads the amount, payeeNote and customerId fields
                                            // stored by this click handler.
                                            submitPayment();
                                        }
                                    });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            dialog = builder.create();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnNWSCActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("NWSC Bill Payment Confirmation");
                            builder.setMessage("Are you sure you want to Pay NWSC Bill of UGX "
                                    + amount + " for Customer Number "+customerNumber + " (" + customerName + ") ");
                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            submitPayment();

                                        }
                                    });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            dialog = builder.create();
                        }

                        // show it
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);

                    }
                }
            }
        });
    }

    /**
     * Builds the payment request from fields stored earlier. amount and payeeNote come from the
     * save handler, and partyId comes from customerId, which by then holds the server's
     * customerNumber copied into the locked ID field. transactionRef and customerName come from
     * the validation reply. Each call makes a new random refId, which SubmitPaymentTask looks for
     * in the reply.
     */
    private void submitPayment() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("amount", amount);
            payload.put("partyId", customerId);
            payload.put("payeeNote", payeeNote);
            payload.put("payerMessage", "Veldevik");
            payload.put("transactionRef", transactionRef);
            payload.put("customerMobile", customerMobile);
            payload.put("customerName", customerName);
            payload.put("interswitch_code", interswitchCode);
            refId =   String.valueOf(UUID.randomUUID());
            payload.put("ref_id", refId);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request still goes out with the keys added
            // before the failure.
            e.printStackTrace();
        }
        Toasty.normal(this.getApplicationContext(), "Please wait ...", android.widget.Toast.LENGTH_LONG).show();
        // Hiding the form during the request keeps the pay button out of reach, so a second submit
        // can't start until the task shows the form again or leaves the screen.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        submitTask = new SubmitPaymentTask(payload);
        submitTask.execute((Void) null);
    }

    /**
     * First step of the flow. It needs a non-empty customer ID, then posts it with businessName as
     * the bill type and interswitchCode as the payment code; ValidateCustomerTask.onPostExecute
     * handles the result.
     */
    private void validateCustomerNumber() {
        // validate number and show on result
        customerId = customerIdField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(customerId)) {
            customerIdField.setError(getString(R.string.error_field_required));
            focusView = customerIdField;
            cancel = true;
        }


        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            if (!internetAvailable) {
                api.showAlert("Internet Connection", "Internet is Required!");
            } else {

                JSONObject payload = new JSONObject();
                try {
                    payload.put("bill_type", businessName);
                    payload.put("payment_code", interswitchCode);
                    payload.put("customer_id", customerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);

                // The title is replaced with a progress message; on success ValidateCustomerTask
                // replaces it again with the wallet balance.
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView textviewTitle = findViewById(R.id.action_bar_title);
                textviewTitle.setText("Validating Customer Number ... ");


                validateTask = new ValidateCustomerTask(payload);
                validateTask.execute((Void) null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            // The toolbar's up arrow, turned on in onCreate, closes this screen rather than
            // opening a parent activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the customer ID and switches the form from verification mode to payment mode when the
     * reply's "response" field is "success".
     */
    public class ValidateCustomerTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        ValidateCustomerTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... param) {

            return api.post(this.payload, "interswitch_api/validate_all/", token);
        }


        @Override
        protected void onPostExecute(String data) {
            validateTask = null;
            // The form stays hidden while the reply is parsed. Every branch restores it, the
            // success and error branches at the end.
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);


            JSONObject jsonObj = null;
            String responseMsg = null;

            try {
                // If data isn't a JSON object or has no "response" key, responseMsg stays null and
                // control falls to the last branch, which shows data as it came.
                jsonObj = new JSONObject(data);
                responseMsg = jsonObj.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Calling equalsIgnoreCase on the literal means a null responseMsg simply fails both
            // tests instead of throwing.
            if ("success".equalsIgnoreCase(responseMsg)) {

                JSONObject jsonMessage = null;
                try {
                    // Fields are read in this order, and a missing key stops the rest, so later
                    // fields keep any values from an earlier verification. customerNumber replaces
                    // what the user typed, both on screen and in the later payment.
                    jsonMessage = jsonObj.getJSONObject("message");

                    paymentItem = jsonMessage.getString("paymentItem");
                    customerNumber = jsonMessage.getString("customerId");
                    customerName = jsonMessage.getString("customerName");
                    transactionRef = jsonMessage.getString("transactionRef");
                    balanceNarration = jsonMessage.getString("balanceNarration");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isSemiProduction.equalsIgnoreCase("true")) {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView textviewTitle = findViewById(R.id.action_bar_title);
                    textviewTitle.setText("Wallet Balance: UGX " + walletBalance);
                } else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView textviewTitle = findViewById(R.id.action_bar_title);
                    textviewTitle.setText("Wallet Balance: UGX " + walletBalance);
                }

                 billerTitle.setText(paymentItem+" for");
                 referenceView.setText("REF : "+customerNumber);
                 outstandingBalanceView.setText(balanceNarration);
                 // A customerName containing a run of five dashes is not shown; the label reads
                 // "Customer Number" instead.
                 if(customerName.contains("-----")){
                     customerNameView.setText("Customer Number");
                 }else {
                     customerNameView.setVisibility(View.VISIBLE);
                     customerNameView.setText(customerName);
                 }


                amountLayout.setVisibility(View.VISIBLE);
                // The payment note is fixed and its field is disabled and hidden, so the
                // required-field check in the save handler passes and every payment carries this
                // note.
                reasonField.setText("NWSC Payment");
                reasonField.setEnabled(false);
                reasonField.setVisibility(View.GONE);
                utilityCard.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                customerIdLayout.setVisibility(View.GONE);
                // Writing the server's customerNumber into the now-disabled ID field makes the
                // save handler read it back as customerId, which becomes partyId in the payment.
                customerIdField.setText(customerNumber);
                customerIdField.setEnabled(false);
                verifyButton.setVisibility(View.GONE);

            } else if ("error".equalsIgnoreCase(responseMsg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnNWSCActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Verification Error");
                // The message quotes customerId as the user typed it; the form stays in
                // verification mode, so the user can edit the number and verify again.
                builder.setMessage("Please Choose another location or Retry Verification of your NWSC Customer number: " + customerId);

                builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                    // For an unrecognised response, or a body that is not JSON, this shows the form
                    // again and returns early.
                    Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    return;
            }

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onCancelled() {
            validateTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads merchant settings once at start-up. Only the two cashback fields are kept, and the
     * payment reply handling reads airtimeCashback.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... param) {
            return api.get("merchant_pro/details/596", token);
        }


        @Override
        protected void onPostExecute(final String data) {
            merchantDetailsTask = null;

            try {
                JSONArray merchants = new JSONArray(data);
                ArrayList<HashMap<String, String>> merchantList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < merchants.length(); i++) {
                    HashMap<String, String> m = new HashMap<String, String>();
                    JSONObject merchant = merchants.getJSONObject(i);


                    // Each element overwrites these two fields, so with several merchants the last
                    // one wins. With an empty array they stay null, and the payment handler then
                    // takes the path with no cashback.
                    airtimeCashbackRate = merchant.getString("airtime_cashback_rate");
                    airtimeCashback = String.valueOf(merchant.getBoolean("airtime_cashback"));


                    merchantList.add(m);
                }

                // The blocking dialog is not cancelable, so it is dismissed both after the array
                // parses and on a parse error.
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            merchantDetailsTask = null;
            // A cancelled task skips onPostExecute, so the dialog must be dismissed here as well.
            progressDialog.dismiss();
        }
    }


    /**
     * Posts the payment and decides from the raw reply text whether to leave the screen: only a
     * reply that contains refId and either "success" or "failed" moves to another screen.
     */
    public class SubmitPaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject payload;

        SubmitPaymentTask(JSONObject payload) {
            this.payload = payload;
        }



        @Override
        protected String doInBackground(Void... param) {
            return api.post(this.payload, "collections_production/merchant_mobile_requests_nwsc/", token);
        }


        @Override
        protected void onPostExecute(final String data) {
            submitTask = null;


            // refId comes from UUID.toString, which uses lowercase hex, so it still matches after
            // the reply is lowercased. "success" is tested before "failed", so a reply containing
            // both counts as success.
            if ((data.toLowerCase()).contains(refId)) {
                String cashBack = null;
                Intent intent;
                if ((data.toLowerCase()).contains("success") ){
                    // try to get cash back from string data response
                    try {
                        // cash_back is read from the top-level object; if it is missing or the
                        // reply isn't JSON, cashBack stays null.
                        JSONObject reply = new JSONObject(data);

                        cashBack = reply.getString("cash_back");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The text "true" (any case) leads to the cashback toast; anything else, including
                    // a flag that never loaded, to the plain one.
                    if ("true".equalsIgnoreCase(airtimeCashback)) {
                        // The same long toast is queued three times, so the success message stays
                        // on screen about three times as long.
                        for (int i=0;i<3;i++) {
                            Toasty.success(getApplicationContext(), "NWSC Bill Paid Successfully; You have earned UGX " + cashBack + " Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("cashback_on_airtime", "1");
                            tags.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sends user tags to the OneSignal push library: payers with cashback get
                        // both tags, the others only airtime_buy.
                        com.onesignal.OneSignal.sendTags(tags);

                    }
                    // This is the exact opposite of the check above, so exactly one of the two
                    // blocks runs for any value of airtimeCashback.
                    if (!"true".equalsIgnoreCase(airtimeCashback)){
                        for (int i=0;i<3;i++) {
                            Toasty.success(getApplicationContext(), "NWSC Bill Paid Successfully.", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        com.onesignal.OneSignal.sendTags(tags);

                    }
                    // After success the user goes to the utility payments list; after a reported
                    // failure, to MainActivity.
                    intent = new Intent(tap2paypdtnNWSCActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                }
                else if ((data.toLowerCase()).contains("failed")) {
                    Toasty.error(getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();
                    intent = new Intent(tap2paypdtnNWSCActivity.this, MainActivity.class);
                }else {
                        Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        // For a reply that echoes refId but is neither success nor failure, the
                        // form is shown again and the screen does not navigate.
                        return;
                }

                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                // With CLEAR_TOP, if the target activity is already in the back stack, the
                // activities above it are removed; finish() also takes this screen off the stack,
                // so Back doesn't return to the form that was just paid.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if ((data.toLowerCase()).contains("incorrect")) {
                // A reply containing "incorrect" is shown as-is, and the form is shown again.
                Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();

            } else {
                // Replies that don't contain refId never leave the screen; this branch and the
                // "incorrect" branch show the same toast.
                Toasty.error(getApplicationContext(), data, Toast.LENGTH_LONG, true).show();
            }

            // For a reply that doesn't echo refId, the form is shown again after the toast.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // As with the other tasks, a cancelled submit brings the form back so the user can try
            // again.
            submitTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

    }
}
