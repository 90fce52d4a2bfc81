/*
 * Runs a two-step UMEME postpaid bill payment. Validation comes first: the entered customer number
 * and amount are posted to a validation endpoint, and the returned bill details are shown on a
 * card. Payment comes second: a confirmation dialog leads to a payment request. onCreate wires the
 * views, loads the API token from encrypted preferences and reads the wallet balance from the
 * intent extras. ValidateTask stores accountNumber, accountName, transactionRef, charge and amount
 * in fields, which the save handler and submitPayment read later. The save button is only made
 * visible after a successful validation. PaymentTask then decides where to navigate by checking
 * the response for the refId that submitPayment generated.
 */
package com.veldevik.veldevik.tap2paypdtn;

import android.app.AlertDialog;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnUmemeBillActivity extends AppCompatActivity {

    /**
     * Each task is created fresh per request, and both onPostExecute and onCancelled set its
     * reference back to null.
     */
    ValidateTask validateTask;
    PaymentTask paymentTask;

    TextInputLayout amountLayout, numberLayout, reasonLayout, customerIdLayout;
    EditText amountField, reasonField, numberField, customerIdField;
    ScrollView scrollView;
    ProgressBar progressBar;

    Button saveButton, verifyButton;
    ActionBar actionBar;

    Bundle extras;
    /**
     * walletBalance, businessName and isSemiProduction come from the intent extras and stay null
     * when there are none; phoneInput, amountInput, reason and customerId are re-read from the
     * form by each click handler.
     */
    String walletBalance, businessName, isSemiProduction, phoneInput, amountInput, reason, customerId;
    NetworkChecker networkChecker;
    Boolean connected = false, pending = false;
    ApiClient apiClient;
    /**
     * accountNumber, accountName, paymentItem, balanceNarration, surcharge, charge, amount and
     * amountInCents are all filled from a successful validation response; charge and amount hold
     * whole-shilling strings.
     */
    String loginName, createdBy, accountNumber, amount, rate, accountName, paymentItem, charge, balanceNarration, surcharge, amountInCents;
    /**
     * Read once in onCreate and passed with every ApiClient.post call.
     */
    private String token;
    private TextView phoneNumberView;
    EncryptedPreferences preferences;
    private String phoneNumber;
    private CircleImageView profileImage;
    /**
     * Recomputed as charge plus amount in both the save handler and submitPayment, so both use the
     * same validated figures.
     */
    Integer total;

    String transactionRef, refId;

    CardView utilityCard;
    TextView billerTitle, referenceView, chargeView, customerNameView, amountView, outstandingView;

    private Boolean showFee = false, hasRate = false;
    Map<String, String> extraParams = new HashMap<>();

    Calendar c = Calendar.getInstance();

    Map<String, String> cache = new HashMap<>();
    Map<String, String> lookup = new HashMap<>();

    /**
     * The pattern accepts ten characters starting with 077 or 078 and then seven digits, for
     * example 0772123456.
     */
    Pattern mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
    /**
     * The save handler accepts a phone number that matches either this pattern or mtnPattern.
     */
    Pattern airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");
    Pattern pattern079 = Pattern.compile("^07[9]\\d{7}$");
    Pattern pattern071 = Pattern.compile("^07[1]\\d{7}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_utilities_umeme_bill);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Checks connectivity up front and shows a dialog when offline.
        new InternetConnectionChecker(this).showNoInternetDialog();

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        phoneNumberView = findViewById(R.id.viewPhoneno);

        customerIdField = findViewById(R.id.editCustomerID);
        customerIdField.clearFocus();

        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        // Connectivity is sampled only once here; both click handlers test this snapshot instead
        // of checking again.
        connected = networkChecker.isConnected();

        loginName = UserPrefs.getLoginName(this);
        // The encrypted preferences use the login name as their password, so the token can only be
        // read back under the same login name; PP_TOKEN falls back to the given default when
        // absent.
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = preferences.getString("PP_TOKEN", "");

        // The login name doubles as the payer phone number: it pre-fills numberField and is later
        // sent as customerMobile.
        phoneNumber = UserPrefs.getLoginName(this);

        saveButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);

        numberField = findViewById(R.id.editNumber);
        numberField.setText(phoneNumber);
        amountField = findViewById(R.id.editAmount);
        amountField.clearFocus();
        amountField.setSelection(0);

        reasonField = findViewById(R.id.editReason);
        reasonField.clearFocus();

        utilityCard = findViewById(R.id.UtilityCard);
        billerTitle = findViewById(R.id.tvBillerTitle);
        customerNameView = findViewById(R.id.tvCustomerName);
        referenceView = findViewById(R.id.tvAirtimePhoneNumber);
        chargeView = findViewById(R.id.yakaCharge);
        amountView = findViewById(R.id.yakaAmount);
        outstandingView = findViewById(R.id.tvOutstandingBal);
        profileImage = findViewById(R.id.profilepic);

        extras = getIntent().getExtras();

        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            isSemiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);

        // Initial state: only the customer ID, the amount and the verify button are shown. The
        // save button, phone, reason and bill card stay hidden until validation succeeds.
        saveButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.VISIBLE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneNumberView.setVisibility(View.GONE);
        utilityCard.setVisibility(View.GONE);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        ((TextView) findViewById(R.id.action_bar_title)).setText("Pay UMEME Postpaid Bill");

        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(calendar.getTime());

        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateCustomer();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // All four fields are read at click time; after a successful validation,
                // customerIdField holds the validated accountNumber.
                amountInput = amountField.getText().toString();
                phoneInput = numberField.getText().toString();
                reason = reasonField.getText().toString();
                customerId = customerIdField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // The typed amount must be at least 10000; for example, "9999" is rejected and
                // "10000" passes.
                if (TextUtils.isEmpty(amountInput)) {
                    amountField.setError(getString(R.string.error_field_required));
                    focusView = amountField;
                    cancel = true;
                } else if (Integer.parseInt(amountInput) < 10000) {

                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 10000", Toast.LENGTH_LONG, true).show();
                    focusView = amountField;
                    cancel = true;

                }

                // The number field is hidden but pre-filled with the login name, so in practice
                // that value is what gets checked against the two patterns.
                if (TextUtils.isEmpty(phoneInput)) {
                    numberField.setError(getString(R.string.error_field_required));
                    focusView = numberField;
                    cancel = true;
                } else {

                    Matcher mtnMatcher = mtnPattern.matcher(phoneInput);
                    Matcher airtelMatcher = airtelPattern.matcher(phoneInput);

                    if (mtnMatcher.matches() || airtelMatcher.matches()) {
                    } else {
                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number to pay from; We support only MTN and Airtel mobile money", Toast.LENGTH_LONG, true).show();
                        focusView = numberField;
                        cancel = true;
                    }
                }

                // ValidateTask fills reasonField with "UMEME Postpaid", so this check passes once
                // validation has succeeded.
                if (TextUtils.isEmpty(reason)) {
                    reasonField.setError(getString(R.string.error_field_required));
                    focusView = reasonField;
                    cancel = true;
                }

                // The wallet check uses the server's amount plus charge, not the typed amount. The
                // US locale parses grouping commas, and intValue drops any decimals. Example:
                // charge "1500" plus amount "50000" gives a total of 51500, which is greater than
                // a wallet of "50,000", so the save is cancelled.
                try {
                    total = Integer.parseInt(charge) + Integer.parseInt(amount);
                    Number walletAmount = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance);
                    Integer walletBalanceInt = walletAmount.intValue();

                    if (total > walletBalanceInt) {
                        focusView = amountField;
                        cancel = true;
                        Toasty.normal(getApplicationContext(), "Please make sure your wallet balance is greater than UGX " + total, Toast.LENGTH_LONG).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // focusView holds the last field that failed, so an empty reason takes focus over
                // an amount error found earlier.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (connected) {
                        // Both branches build the same confirmation dialog. It shows the typed
                        // amountInput and the charge, while the payment itself sends the validated
                        // total.
                        if (hasRate) {
                            Float fxRate = Float.valueOf(rate);
                            Float convertAmount = fxRate * Integer.parseInt(amountInput);
                            String transAmount = String.valueOf((int) Math.ceil(convertAmount));

                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnUmemeBillActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("UMEME Bill Payment Confirmation");
                            builder.setMessage("Are you sure you want to Pay UMEME Bill of UGX " + amountInput + " for Customer Number " + accountNumber + " (" + accountName + ") \n You will be Charged UGX " + charge + " for this transaction");
                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // The dialog is closed before the payment request
                                            // starts.
                                            submitPayment();
                                        }
                                    });

                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // The buttons are looked up after show(), because the dialog creates
                            // its button views at that point.
                            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setBackgroundColor(Color.RED);
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setBackgroundColor(Color.GREEN);
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnUmemeBillActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("UMEME Bill Payment Confirmation");
                            builder.setMessage("Are you sure you want to Pay UMEME Bill of UGX " + amountInput + " for Customer Number " + accountNumber + " (" + accountName + ") \n You will be Charged UGX " + charge + " for this transaction");
                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            submitPayment();
                                        }
                                    });

                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setBackgroundColor(Color.RED);
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setBackgroundColor(Color.GREEN);
                        }
                    } else { //Intenet Not connected
                        // Nothing is sent while the connectivity snapshot from onCreate says
                        // offline.
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }
                }
            }
        });

    }

    /**
     * Checks the customer ID, the amount range and the wallet balance. If they pass and the device
     * was online at start, it posts customer_id and amount through ValidateTask, and ValidateTask
     * drives the rest of the screen.
     */
    private void validateCustomer(){

        customerId = customerIdField.getText().toString();
        amountInput = amountField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(customerId)) {
            customerIdField.setError(getString(R.string.error_field_required));
            focusView = customerIdField;
            cancel = true;
        }

        if (TextUtils.isEmpty(amountInput)) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        } else if (!amountInput.matches("\\d{1,9}") || Integer.parseInt(amountInput) < 10000) {

            Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 10000", Toast.LENGTH_LONG, true).show();
            focusView = amountField;
            cancel = true;
        }

        // Here the typed amount is compared to the wallet without the charge; the save handler
        // checks again later with the charge included.
        try {
            Number walletAmount = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance);
            Integer walletBalanceInt = walletAmount.intValue();

            // The regex is repeated because this block runs even when the earlier checks failed.
            if (amountInput.matches("\\d{1,9}") && Integer.parseInt(amountInput) > walletBalanceInt) {
                focusView = amountField;
                cancel = true;
                Toasty.normal(getApplicationContext(), "Please make sure the amount to pay is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if (connected) {

                // Both values are sent as strings, exactly as typed.
                JSONObject object = new JSONObject();
                try {
                    object.put("customer_id", customerId);
                    object.put("amount", amountInput);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The form is hidden behind the spinner and the title changes until ValidateTask
                // finishes.
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                ((TextView) findViewById(R.id.action_bar_title)).setText("Validating Customer Reference ... ");

                validateTask = new ValidateTask(object);
                validateTask.execute((Void) null);

            } else { //Intenet Not connected
                apiClient.showAlert("Internet Connection", "Internet is Required!");
            }
        }
    }

    /**
     * Builds the payment body from the validated state and a fresh reference, then starts
     * PaymentTask. It relies on ValidateTask having set charge, amount, transactionRef and
     * accountName.
     */
    private void submitPayment(){
        JSONObject object = new JSONObject();
        try {
            // Example: charge "1500" and amount "50000" send an amount of "51500".
            total = Integer.parseInt(charge) + Integer.parseInt(amount);
            object.put("amount", String.valueOf(total));
            // customerId here holds the validated account number that the save handler read back
            // from customerIdField, with any '+' removed.
            object.put("partyId", customerId.replace("+", ""));
            object.put("payeeNote", reason);
            object.put("payerMessage", "Acme Wallet");
            object.put("customerMobile", phoneNumber);
            object.put("transactionRef", transactionRef);
            object.put("customerName", accountName);
            // A new random UUID is made for each submission and kept in refId, so PaymentTask can
            // match it in the response.
            refId = String.valueOf(UUID.randomUUID());
            object.put("ref_id", refId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        paymentTask = new PaymentTask(object);
        paymentTask.execute((Void) null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the validation body off the main thread. It then switches the screen into confirmation
     * mode on success, or reports the error.
     */
    public class ValidateTask extends AsyncTask<Void, Void, String> {
        JSONObject body;

        ValidateTask(JSONObject body) {
            this.body = body;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw response string, which onPostExecute
            // parses.
            return apiClient.post(body, "interswitch_api/validate_umeme_postpaid_v2/", token);
        }

        @Override
        protected void onCancelled() {
            validateTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final String response) {
            validateTask = null;
            // The spinner stays up while the response is handled. Every path below hides it again.
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            String status = null;
            JSONObject responseObject = null;

            try {
                // If the response does not parse, status stays null and the final else branch
                // shows the raw response.
                responseObject = new JSONObject(response);
                status = responseObject.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("success".equalsIgnoreCase(status)){
                try {
                    // A missing key stops this block part way through, so later fields keep their
                    // earlier values.
                    JSONObject messageDetails = responseObject.getJSONObject("message");
                    paymentItem = messageDetails.getString("paymentItem");
                    accountNumber = messageDetails.getString("customerId");
                    accountName = messageDetails.getString("customerName");
                    balanceNarration = messageDetails.getString("balanceNarration");
                    transactionRef = messageDetails.getString("transactionRef");
                    // surcharge and amount come in cents and are divided down to whole shillings
                    surcharge = String.valueOf(messageDetails.getInt("surcharge"));
                    // Example: a surcharge of 150000 becomes charge "1500"; anything under 100
                    // cents, such as 0, becomes "0".
                    charge = String.valueOf(Integer.parseInt(surcharge) / 100);
                    amountInCents = String.valueOf(messageDetails.getInt("amount"));
                    amount = String.valueOf(Integer.parseInt(amountInCents) / 100);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both branches set the same title showing walletBalance.
                if (isSemiProduction.equalsIgnoreCase("true")){

                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    ((TextView) findViewById(R.id.action_bar_title)).setText("Wallet Balance: UGX " + walletBalance);
                } else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    ((TextView) findViewById(R.id.action_bar_title)).setText("Wallet Balance: UGX " + walletBalance);
                }

                // Fills the bill card with the validated item, reference, charge, amount and
                // balance text.
                billerTitle.setText(paymentItem + " for" );
                referenceView.setText("REF: " + accountNumber );
                chargeView.setText("CHARGE: UGX " + charge );
                amountView.setText("AMOUNT: UGX " + amount );
                outstandingView.setText(balanceNarration );


                // A name that contains "-----" is replaced by a fixed label instead of being
                // shown.
                if (accountName.contains("-----")){
                    customerNameView.setText("Customer Number");
                } else {
                    customerNameView.setVisibility(View.VISIBLE);
                    customerNameView.setText(accountName);
                }

                // Switches to confirmation mode: the amount and ID inputs are hidden, and the save
                // button appears.
                amountLayout.setVisibility(View.GONE);

                // Fixing the reason text keeps the save handler's reason check satisfied while the
                // field is hidden.
                reasonField.setText("UMEME Postpaid");
                reasonField.setEnabled(false);
                reasonField.setVisibility(View.GONE);
                utilityCard.setVisibility(View.VISIBLE);

                saveButton.setVisibility(View.VISIBLE);

                customerIdLayout.setVisibility(View.GONE);
                // The locked ID field holds the server's account number, so the save handler and
                // submitPayment use the validated value.
                customerIdField.setText(accountNumber);
                customerIdField.setEnabled(false);
                verifyButton.setVisibility(View.GONE);
            }
            else if ("error".equalsIgnoreCase(status)){

                // After the dialog, control falls through to restore the form, so the user can
                // verify again.
                AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnUmemeBillActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Verification Error");
                builder.setMessage("Please Retry Verification of your UMEME Account number: "+customerId);
                builder.setNegativeButton("OKAY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
            else {
                // The form is shown again before the early return.
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                return;
            }

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts the payment body off the main thread and turns the response into navigation or an
     * error toast.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject body;

        PaymentTask(JSONObject body) {
            this.body = body;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the raw response text; onPostExecute does no JSON parsing and only checks
            // for substrings.
            return apiClient.post(body, "collections_production/merchant_mobile_requests_umeme_postpaid/", token);
        }

        @Override
        protected void onCancelled() {
            // When cancelled, the form comes back and the task reference is released.
            paymentTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Clearing paymentTask marks that no payment request is in flight.
            paymentTask = null;
            Intent intent;

            // UUID strings are lowercase hex, so lowercasing the response still lets the refId
            // match.
            if (response.toLowerCase().contains(refId)){
                // "success" is tested before "failed", so a response that contains both counts as
                // a success.
                if (response.toLowerCase().contains("success")){
                    // The same success toast is queued three times.
                    for (int i=0; i<3; i++) {
                        Toasty.success(getApplicationContext(), "UMEME Bill Amount Paid Successfully", Toast.LENGTH_LONG, true).show();
                    }
                    JSONObject event = new JSONObject();
                    try {
                        event.put("yaka_buy", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Tags the push-notification user with yaka_buy set to "1".
                    OneSignal.sendTags(event);
                    // A success goes to the utility payments list, while "failed" goes to
                    // MainActivity.
                    intent = new Intent(tap2paypdtnUmemeBillActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                } else if(response.toLowerCase().contains("failed")) {
                    Toasty.error(getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();
                    intent = new Intent(tap2paypdtnUmemeBillActivity.this, MainActivity.class);
                } else {
                    // A response that carries refId but neither keyword shows the form again, with
                    // no navigation.
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    return;

                }

                // Passes the business extras along, clears activities above the target and closes
                // this screen.
                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // A response without refId is shown as raw text in an error toast.
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }

            // This point is reached only when refId is missing from the response. The form is
            // shown again.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

    }
}
