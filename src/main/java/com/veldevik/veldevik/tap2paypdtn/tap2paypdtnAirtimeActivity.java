/*
 * Runs a two-step airtime purchase screen. First the user enters a ten-digit local number, which
 * is checked against four prefix patterns and then validated by a server call; only a success
 * reply reveals the amount field, a card showing the validated number, and the save button. On
 * launch, a blocking progress dialog covers a merchant-details request whose reply sets the
 * cashback flag used after a purchase. Shared fields carry the state between steps: the validation
 * reply stores customerId and transactionRef, the save handler re-reads the inputs, and
 * submitPurchase builds the request from them plus a fresh refId. Each server call runs in an
 * inner AsyncTask whose onPostExecute updates the views, swapping a spinner with the scroll view
 * that holds the form.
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

import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import es.dmoral.toasty.Toasty;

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

public class tap2paypdtnAirtimeActivity extends AppCompatActivity {

    EditText payerNumberInput;
    EditText amountInput;
    EditText reasonInput;
    TextView billerTitleView;
    TextView customerNameView;
    TextView airtimePhoneView;
    /**
     * Set to a new random UUID string on each submitPurchase call. PurchaseAirtimeTask only treats
     * a reply as belonging to this purchase if the reply text contains this value.
     */
    String refId;
    String createdBy;
    String businessName;
    /**
     * Written by MerchantDetailsTask and read by PurchaseAirtimeTask to choose between the
     * cashback message and the plain success message.
     */
    String cashbackEnabled;
    String semiProduction;
    String cashbackRate;
    Button saveButton;
    Button verifyButton;
    EditText customerIdInput;
    private Boolean feeEnabled = false;
    String feeRate;
    /**
     * Filled from the "transactionRef" field of the validation reply and sent back unchanged in
     * the purchase body.
     */
    String transactionRef;
    CardView utilityCard;
    private Boolean feeCharged = feeEnabled;
    String walletBalance;
    /**
     * Written twice. validatePhone turns the typed number into +256 form before the validation
     * request. The save handler then overwrites it from the disabled input, which by then holds
     * the customerId from the validation reply. submitPurchase sends this last value.
     */
    String customerIdText;
    String customerId;
    String paymentItem;
    String customerName;

    String encryptionKey;
    EncryptedPreferences secureStorage;
    private String authToken;

    private TextView phoneNumberView;
    TextInputLayout amountLayout;
    TextInputLayout numberLayout;
    TextInputLayout reasonLayout;
    TextInputLayout customerIdLayout;

    ActionBar actionBar;
    private CircleImageView profileImage;

    private String userMobile;
    String payerNumber;
    String payeeNote;
    String amount;
    Bundle extras;
    ProgressBar progressBar;
    ScrollView scrollView;
    NetworkChecker connectivityChecker;
    ApiClient apiClient;
    private ProgressDialog progressDialog;
    Map<String, String> parameters = new HashMap<>();
    /**
     * Sampled once in onCreate. validatePhone and the save handler both test this stored value, so
     * a connection lost or regained after launch does not change their behaviour.
     */
    Boolean isOnline = false;
    Boolean busy = false;
    /**
     * Each task handle is set to null in the task's onPostExecute or onCancelled, once that task
     * has finished.
     */
    PurchaseAirtimeTask submitTask;
    ValidatePhoneTask validateTask;
    MerchantDetailsTask merchantDetailsTask;
    Calendar calendar = Calendar.getInstance();
    Map<String, String> requestParams = new HashMap<>();
    Map<String, String> headerParams = new HashMap<>();

    /**
     * Each pattern takes a ten-digit local number: 07, one digit from the bracketed class, then
     * seven more digits. For example, "0772123456" matches this first pattern. The verify step
     * accepts all four patterns; the payer check on save accepts only the first two.
     */
    Pattern mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");
    Pattern africellPattern = Pattern.compile("^07[9]\\d{7}$");
    Pattern utlPattern = Pattern.compile("^07[1]\\d{7}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_utilities);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InternetConnectionChecker connectionChecker = new InternetConnectionChecker(this);
        connectionChecker.showNoInternetDialog();


        // get the rest of our interface
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        phoneNumberView = findViewById(R.id.viewPhoneno);
        customerIdInput = findViewById(R.id.editCustomerID);
        customerIdInput.clearFocus();

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        connectivityChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // This is the only place isOnline is assigned in this class.
        isOnline = connectivityChecker.isConnected();
        // open the secure storage keyed by the user mobile and read the auth token (set at login)
        encryptionKey = UserPrefs.getLoginName(this);
        secureStorage = new EncryptedPreferences.Builder(this).withEncryptionPassword(encryptionKey).build();
        authToken = secureStorage.getString("PP_TOKEN", "");
        userMobile = UserPrefs.getLoginName(this);
        saveButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);

        payerNumberInput = findViewById(R.id.editNumber);
        // The payer field is prefilled with the login name and sits in numberLayout, which is
        // hidden further down. The save handler still validates whatever text this field holds.
        payerNumberInput.setText(userMobile);
        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();
        utilityCard = findViewById(R.id.UtilityCard);
        billerTitleView = findViewById(R.id.tvBillerTitle);
        customerNameView = findViewById(R.id.tvCustomerName);
        airtimePhoneView = findViewById(R.id.tvAirtimePhoneNumber);
        profileImage = findViewById(R.id.profilepic);

        // walletBalance, businessName and semiProduction come only from these launch extras. The
        // balance check, the confirmation dialog and the title shown after validation read them.
        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            semiProduction = (String) extras.get("is_semi_production");

        }

        actionBar.setDisplayShowCustomEnabled(true);
        saveButton.setVisibility(View.GONE);

        // The screen opens in its first step. Only the number input and the verify button are
        // visible; the amount field, card and save button stay hidden until ValidatePhoneTask gets
        // a success reply.
        amountLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneNumberView.setVisibility(View.GONE);
        utilityCard.setVisibility(View.GONE);

        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView abTitle = findViewById(R.id.action_bar_title);
        abTitle.setText("Buy Airtime");

        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);


        final Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        final String date = dateformat.format(c.getTime());

        // The dialog cannot be cancelled by the user. MerchantDetailsTask dismisses it after
        // parsing, also when the reply cannot be parsed, or in onCancelled.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        merchantDetailsTask = new MerchantDetailsTask();
        merchantDetailsTask.execute((Void) null);

        // The spinner is hidden straight away and the form is shown. During the merchant-details
        // request, the non-cancelable dialog is what blocks the screen.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        verifyButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  validatePhone();
              }
          }

        );
        saveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

              // Inputs are re-read on every tap. customerIdText now receives the customerId that
              // the validation reply wrote into the disabled input, replacing the +256 form set by
              // validatePhone.
              amount = amountInput.getText().toString();
              payerNumber = payerNumberInput.getText().toString();
              payeeNote = reasonInput.getText().toString();
              customerIdText = customerIdInput.getText().toString();

              // Each failing check sets cancel and reassigns focusView, so the last failing check
              // decides where focus goes. The checks run in this order: amount, payer number,
              // note, then balance.
              boolean cancel = false;
              View focusView = null;


            // Check for a valid amount
            if (TextUtils.isEmpty(amount)) {
                amountInput.setError(getString(R.string.error_field_required));
                focusView = amountInput;
                cancel = true;
            }else if(amount.matches("\\d{1,9}") && Integer.parseInt(amount) < 500) {
                focusView = amountInput;
                cancel = true;
                Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500", Toast.LENGTH_LONG, true).show();
            }

            if (TextUtils.isEmpty(payerNumber)) {
                payerNumberInput.setError(getString(R.string.error_field_required));
                focusView = payerNumberInput;
                cancel = true;
            }else{
                Matcher mtnMatcher = mtnPattern.matcher(payerNumber);
                Matcher airtelMatcher = airtelPattern.matcher(payerNumber);
                // Only the first two patterns are accepted for the paying number, although the
                // verify step accepts all four for the number receiving airtime.
                if(!(mtnMatcher.matches() || airtelMatcher.matches())) {
                    focusView = payerNumberInput;
                    cancel = true;
                    Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number to pay from; We support only MTN and Airtel mobile money", Toast.LENGTH_LONG, true).show();
                }
            }
            // After a successful validation the note field is hidden, disabled and set to
            // "Airtime", so in the normal flow this check passes.
            if (TextUtils.isEmpty(payeeNote)) {
                reasonInput.setError(getString(R.string.error_field_required));
                focusView = reasonInput;
                cancel = true;
            }
                try {

                    // The US locale accepts grouping commas, and intValue drops any fraction:
                    // "12,500.75" gives 12500. If the balance cannot be parsed, the exception is
                    // logged and the balance check is skipped. An amount of more than nine digits
                    // is too large to parse and counts as above the balance.
                    Integer balance= NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();


                // For example, with a balance of "12,500.75" parsed to 12500, an amount of "12500"
                // passes and "12501" is refused.
                if (!TextUtils.isEmpty(amount) && (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) > balance)) {
                    focusView = amountInput;
                    cancel = true;

                    Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();

                }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            // The confirmation dialog is reached only when every check passed and isOnline was
            // true at launch.
            if (cancel) {
                // There was an error; don't attempt purchase and focus the
                // form field with an error.
                focusView.requestFocus();
            } else if (!isOnline) {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
            } else {
                AlertDialog dialog;

                if (feeCharged) {
                    float rate = Float.valueOf(feeRate);
                    int amt = Integer.parseInt(amount);
                    float fee = rate * amt;
                    int roundedFee = (int) Math.ceil(fee);
                    String charge = String.valueOf(roundedFee);
                    AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnAirtimeActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle("Pay Confirmation");
                    builder.setMessage("Are sure you want to send mobile money UGX " + amount + " to merchant account of " + businessName + " \n You will be Charged UGX " + charge + " for this transaction");
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    submitPurchase();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    dialog = builder.create();

                }
                else {
                    // customerId in this message is the value stored from the validation reply.
                    AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnAirtimeActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle("Airtime Buy Confirmation");
                    builder.setMessage("Are you sure you want to buy airtime of UGX " + amount + " for " + customerId);
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    submitPurchase();
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    dialog = builder.create();
                }
                dialog.show();
                // AlertDialog.getButton only returns the buttons after the dialog has been shown,
                // so show must come before the colouring.
                Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                noButton.setBackgroundColor(Color.RED);

                Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                yesButton.setBackgroundColor(Color.GREEN);


            }
        }

    });

}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            // The toolbar up arrow, enabled in onCreate, closes this screen without making a
            // purchase.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds the purchase body from the fields set by the save handler and the validation reply,
     * records a new refId, then hands the body to PurchaseAirtimeTask. It is called only from the
     * YES button of the confirmation dialog, after all checks have passed.
     */
    private void submitPurchase() {

        JSONObject requestBody = new JSONObject();

        // get our body variables
        try {
            requestBody.put("amount", amount);
            // Any plus sign is removed, so "+256772123456" would go out as "256772123456". The
            // value is the customerId copied from the validation reply.
            requestBody.put("partyId", customerIdText.replace("+", ""));
            requestBody.put("payeeNote", payeeNote);
            requestBody.put("payerMessage", "Veldevik" );
            requestBody.put("transactionRef", transactionRef );
            requestBody.put("customerMobile", userMobile );


            // A new UUID is made on each submission, so a retry is matched against its own reply
            // and not an earlier one.
            refId = String.valueOf(UUID.randomUUID());
            requestBody.put("ref_id", refId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();

        // The spinner replaces the form until PurchaseAirtimeTask finishes or is cancelled.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        submitTask = new PurchaseAirtimeTask(requestBody);
        submitTask.execute((Void) null);
    }


    /**
     * Checks the typed number against all four patterns, then posts it in +256 form on a
     * background task. If the number is empty or matches no pattern, the input gets focus. If
     * isOnline is false, an alert is shown and no request is made.
     */
    private void validatePhone() {

        customerIdText = customerIdInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number to buy airtime for
            if (TextUtils.isEmpty(customerIdText)) {
                customerIdInput.setError(getString(R.string.error_field_required));
                focusView = customerIdInput;
                cancel = true;
            }else{
                Matcher mtnMatcher = mtnPattern.matcher(customerIdText);
                Matcher airtelMatcher = airtelPattern.matcher(customerIdText);
                Matcher africellMatcher = africellPattern.matcher(customerIdText);
                Matcher utlMatcher = utlPattern.matcher(customerIdText);
                if(!(mtnMatcher.matches() || airtelMatcher.matches() || africellMatcher.matches() || utlMatcher.matches())) {
                    focusView = customerIdInput;
                    cancel = true;
                    Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number. We only support MTN, Airtel, Africell and UTL initially", Toast.LENGTH_LONG, true).show();
                }
            }


        if (cancel) {
            // There was an error; don't attempt validation and focus the
            // form field with an error.
            focusView.requestFocus();
        }
        else if (!isOnline) {
            apiClient.showAlert("Internet Connection", "Internet is Required!");
        } else {
            JSONObject requestBody = new JSONObject();
            // get our body variables
            try {
                // convert the local number to the +256 international format
                customerIdText = customerIdText.replaceFirst("(0)","+256");
                // For example, "0772123456" becomes "+256772123456". replaceFirst replaces the
                // first 0, and the patterns place that 0 at the start.
                requestBody.put("phone_number", customerIdText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView abTitle = findViewById(R.id.action_bar_title);
            // The title shows progress while the request runs; a success reply replaces it with
            // the wallet balance.
            abTitle.setText("Validating Phone Number ... ");
            validateTask = new ValidatePhoneTask(requestBody);
            validateTask.execute((Void) null);
        }

        }


/**
 * Posts the phone number to the validation endpoint and, on a success reply, switches the screen
 * to its second step by storing the reply fields and revealing the amount form.
 */
public class ValidatePhoneTask extends AsyncTask<Void, Void, String> {
    JSONObject requestBody;
    ValidatePhoneTask(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Runs off the main thread and passes the raw reply text from apiClient.post to onPostExecute.
     */
    protected String doInBackground(Void... params) {
        // make our HTTP request
        return apiClient.post(requestBody, "interswitch_api/validate_phonenumber/", authToken);
    }

    protected void onPostExecute(final String response) {

        // define our local variables
        String responseStr = null;
        JSONObject jsonResponse = null;
        // Clearing the handle marks the validation as finished.
        validateTask = null;

        // The spinner stays up while the reply is handled. Every branch restores the form at the
        // end.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);


        try {
            // get the json response
            jsonResponse = new JSONObject(response);
            responseStr = jsonResponse.getString("response");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The "response" field is compared case-insensitively. Anything other than "success" or
        // "error", or a reply that is not JSON, shows the raw reply as a toast and restores the form.
        if ("success".equalsIgnoreCase(responseStr)) {

            try {
                // get and process our message
                JSONObject message = jsonResponse.getJSONObject("message");

                // These fields feed the next step. paymentItem and customerName are only
                // displayed, customerId is shown and copied into the input, and transactionRef
                // goes into the purchase body.
                paymentItem = message.getString("paymentItem");
                customerId = message.getString("customerId");
                customerName = message.getString("customerName");
                transactionRef = message.getString("transactionRef");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(semiProduction.equalsIgnoreCase("true")) {
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView abTitle = findViewById(R.id.action_bar_title);
                abTitle.setText("Wallet Balance: UGX " + walletBalance);
            }else{
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView abTitle = findViewById(R.id.action_bar_title);
                abTitle.setText("Wallet Balance: UGX " + walletBalance);
            }

            // set our views
            billerTitleView.setText(paymentItem + " for");
            airtimePhoneView.setText(customerId);
            // A customer name containing "-----" is treated as no name, and the generic label
            // "Phone Number" is shown instead.
            if(customerName.contains("-----")) {
                customerNameView.setText("Phone Number");
            }else{
                customerNameView.setVisibility(View.VISIBLE);
                customerNameView.setText(customerName);
            }

            amountLayout.setVisibility(View.VISIBLE);
            // Fixing the note to "Airtime" and disabling it lets the save handler's note check
            // pass while the field stays hidden.
            reasonInput.setText("Airtime");
            reasonInput.setEnabled(false);
            reasonInput.setVisibility(View.GONE);
            utilityCard.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);

            customerIdLayout.setVisibility(View.GONE);
            // The validated customerId stays in the disabled, hidden input so that the save
            // handler reads it back into customerIdText.
            customerIdInput.setText(customerId);
            customerIdInput.setEnabled(false);
            verifyButton.setVisibility(View.GONE);


        }
        else if("error".equalsIgnoreCase(responseStr)) {

            // A reply marked "error" leaves the screen in its first step. The dialog is
            // informational, and the form is restored by the lines after the if chain.
            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnAirtimeActivity.this);
            builder.setCancelable(true);
            builder.setTitle("Verification Error");
            builder.setMessage("Please Retry Verification of your airtime number: " + customerId );


            builder.setNegativeButton("OKAY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
        else {
            Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            return;
        }
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onCancelled() {
        // A cancelled validation restores the form without changing any stored fields.
        validateTask = null;
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }
}


    // API call - send the airtime purchase request
    public class PurchaseAirtimeTask extends AsyncTask<Void, Void, String> {
        /**
         * The body built by submitPurchase, including the refId that the reply is later matched
         * against.
         */
        JSONObject requestBody;
        PurchaseAirtimeTask(JSONObject requestBody) {
            this.requestBody = requestBody;
        }

        /**
         * Runs off the main thread. The raw reply text from apiClient.post is passed to
         * onPostExecute unchanged.
         */
        protected String doInBackground(Void... params) {
            // make our HTTP request
                return apiClient.post(this.requestBody, "collections_production/merchant_mobile_requests_airtime_v2_all/", authToken);
        }

        protected void onPostExecute(final String responseStr) {

        // Clearing the handle marks the purchase request as finished.
        submitTask = null;


                    // The reply is matched by substring after lowercasing. It must contain refId,
                    // which UUID.toString produces in lowercase hex, so lowercasing the reply does
                    // not stop the match. Within a matching reply, "success" is tested before
                    // "failed", so a reply containing both words is treated as a success.
                    if(responseStr.toLowerCase().contains(refId)) {
                        if (responseStr.toLowerCase().contains("success")) {

                            String cashbackstr = null;
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseStr);
                                // The "cash_back" value is read only to be shown in the cashback
                                // message below.
                                cashbackstr = jsonObject.getString("cash_back");


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // cashbackEnabled comes from String.valueOf on a boolean in
                            // MerchantDetailsTask, so it holds "true" or "false", or stays null if
                            // the details failed to load. Anything but "true" takes the second branch.
                            if ("true".equalsIgnoreCase(cashbackEnabled)) {
                                for (int i = 0; i < 3; i++) {
                                    Toasty.success(tap2paypdtnAirtimeActivity.this.getApplicationContext(), "Airtime Purchase Successful; You have earned UGX " + cashbackstr + " Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                                }
                                // Both tags are sent to OneSignal with the value "1", marking the
                                // user as having bought airtime with cashback.
                                JSONObject tags = new JSONObject();
                                try {
                                    tags.put("cashback_on_airtime", "1");
                                    tags.put("airtime_buy", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                OneSignal.sendTags(tags);

                            }
                            if (!"true".equalsIgnoreCase(cashbackEnabled)) {
                                for (int i = 0; i < 3; i++) {
                                    Toasty.success(tap2paypdtnAirtimeActivity.this.getApplicationContext(), "Airtime Purchase Successful", Toast.LENGTH_LONG, true).show();
                                }

                                JSONObject tags = new JSONObject();
                                try {
                                    tags.put("airtime_buy", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                OneSignal.sendTags(tags);
                            }
                            // On success the user is sent to the utility payments list with
                            // createdBy and businessName, and this screen is finished.
                            Intent intent = new Intent(tap2paypdtnAirtimeActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                            intent.putExtra("created_by",createdBy);
                            intent.putExtra("business_name", businessName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            tap2paypdtnAirtimeActivity.this.startActivity(intent);
                            finish();

                        } else if (responseStr.toLowerCase().contains("failed")) {
                            // A reply reporting failure shows a generic error and returns to
                            // MainActivity rather than leaving the form open for a retry.
                            Toasty.error(tap2paypdtnAirtimeActivity.this.getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();
                            Intent intent = new Intent(tap2paypdtnAirtimeActivity.this, MainActivity.class);
                            intent.putExtra("created_by",createdBy);
                            intent.putExtra("business_name", businessName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // The reply carries refId but neither keyword, so the raw text is
                            // shown and the form stays open for another try.
                            Toasty.error(tap2paypdtnAirtimeActivity.this.getApplicationContext(), responseStr, Toast.LENGTH_LONG, true).show();
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }else if(responseStr.toLowerCase().contains("incorrect")){
                // A reply without refId that contains "incorrect" is shown as a toast; the form
                // comes back through the lines after the chain.
                Toasty.error(tap2paypdtnAirtimeActivity.this.getApplicationContext(), responseStr, Toast.LENGTH_LONG, true).show();
            }
            else {
                        // Any other reply without refId is shown as raw text, and the user stays
                        // on the form.
                        Toasty.error(tap2paypdtnAirtimeActivity.this.getApplicationContext(), responseStr, Toast.LENGTH_LONG, true).show();
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    // Every path ends with the form shown again, so the user can retry. The success
                    // and failure paths have already started another activity and finished this one.
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled purchase restores the form. refId keeps its value until the next
            // submitPurchase replaces it.
            submitTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the merchant details when the screen opens and copies the cashback fields from the
     * reply. Its dialog is dismissed on every outcome of onPostExecute and on cancellation, so the
     * screen is released whether or not the reply parses.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {

        MerchantDetailsTask() {

        }

        /**
         * The merchant path is a fixed string, and the auth token read in onCreate is passed with
         * it.
         */
        protected String doInBackground(Void... params) {
            // make our HTTP request
            return apiClient.get("merchant_pro/details/900", authToken);


        }

        protected void onPostExecute(final String responseStr) {

            merchantDetailsTask = null;

            ArrayList<HashMap<String, String>> merchantArray = new ArrayList<HashMap<String, String>>();

            try {

                // The reply must be a JSON array. An object or other text throws JSONException,
                // which the first catch handles.
                JSONArray jsonMerchantResponse = new JSONArray(responseStr);

                for (int i = 0; i < jsonMerchantResponse.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject merchant = jsonMerchantResponse.getJSONObject(i);
                    // Each element overwrites these two fields, so the last element wins. An empty
                    // array leaves them as they were, which is null on the first load.
                    cashbackRate = merchant.getString("airtime_cashback_rate");
                    cashbackEnabled = String.valueOf(merchant.getBoolean("airtime_cashback"));

                    // adding HashList to ArrayList
                    merchantArray.add(map);
                }


                // This is reached only when the whole array parses. After a JSON error the catch
                // blocks dismiss the dialog.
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
                // A cancelled load leaves cashbackEnabled unset, so a later purchase shows the
                // plain success message.
                merchantDetailsTask = null;
                progressDialog.dismiss();
            }
        }
    }
