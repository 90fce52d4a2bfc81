/*
 * Runs a pay-TV purchase screen: the user checks a TV account number with the server, then buys
 * the package described by the intent extras, paid from the wallet. onCreate reads the package
 * from the extras and opens a blocking dialog while MerchantDetailsTask loads the merchant's
 * cashback flag. The verify button runs verifyAccount and ValidateAccountTask, whose success reply
 * fills the shared fields transactionRef, customerName and verifiedCustomerId, locks the input and
 * reveals the save button. Save goes through submitBundle or submitAll to a confirm method that
 * checks the wallet balance, makes a fresh refId and starts the matching purchase task. That
 * task's reply must echo refId, and the outcome decides the toast, the OneSignal tags and whether
 * the screen returns to MainActivity.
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is kept in plain fields: values from the intent extras, values copied from the
 * validation reply, and the refId of the purchase in flight. The async tasks read and write these
 * fields from their UI-thread callbacks.
 */
public class tap2paypdtnTvSubscribeActivity extends AppCompatActivity {

    Bundle extras;
    /**
     * Passed back to MainActivity when a purchase finishes.
     */
    String businessName ;
    /**
     * Formatted balance text from the extras. The confirm methods parse it with a US number
     * format, so grouping commas such as "12,500" are accepted.
     */
    String walletBalance ;
    /**
     * Text "true" or "false" set by MerchantDetailsTask. It stays null until that task succeeds,
     * and purchase replies compare it case-insensitively to "true".
     */
    String airtimeCashback ;
    /**
     * Copied from the merchant details reply.
     */
    String airtimeCashbackRate ;
    /**
     * Read once in onCreate and never refreshed, so every later internet check uses the connection
     * state from when the screen opened.
     */
    Boolean connected = false;

    /**
     * Each task field is set when its task starts and set back to null in that task's
     * onPostExecute or onCancelled.
     */
    MerchantDetailsTask mMerchantDetailsTask = null;
    private SubscribeAllTask mSubscribeAllTask = null;
    private BundleSubscribeTask mSubscribeBundleTask = null;
    ValidateAccountTask mValidateTask = null;
    Pattern mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");
    Pattern pattern079 = Pattern.compile("^07[9]\\d{7}$");
    Pattern pattern071 = Pattern.compile("^07[1]\\d{7}$");
    // UI references.
    EditText customerIdInput;
    TextInputLayout customerIdLayout;
    Button verifyButton;
    Button saveButton;
    /**
     * Re-read from the input field by every submit, verify and confirm method.
     */
    String customerId;
    /**
     * Pay-TV type from the "pay_tv" extra. It is used in the title, as bill_type in validation, as
     * payeeNote in purchases, and to choose the purchase endpoint.
     */
    String payTvType;
    String loginName ;
    /**
     * API token read from the encrypted store in onCreate and passed to every ApiClient call here.
     */
    private String token ;
    /**
     * Read in validation with equalsIgnoreCase, so it must be non-null by the time a validation
     * succeeds.
     */
    String isSemiProduction;
    /**
     * Sent to the purchase endpoints under the key student_id.
     */
    String packageCode;
    /**
     * Sent as payment_code when validating and as interswitch_code when purchasing.
     */
    String interswitchCode;
    String frequency;
    String dataVolume;
    /**
     * amount and charge must hold plain integer text, because the confirm methods read them with
     * Integer.parseInt and add them to compare against the balance.
     */
    String amount;
    String charge;
    /**
     * A new random UUID is made for each confirmed purchase. The reply handlers accept a reply as
     * a result for this purchase only if it contains this value.
     */
    String refId;
    String createdBy ;
    /**
     * Taken from the validation reply and echoed back in the purchase request.
     */
    String transactionRef;
    /**
     * Read from the validation reply. It chooses the card title layout.
     */
    String paymentItem;
    /**
     * Account number as returned by the server. It is written back into the disabled input, so
     * later submits send this value.
     */
    String verifiedCustomerId;
    /**
     * Customer name from the validation reply. Only the "all" purchase request sends it.
     */
    String customerName;

    Map<String, String> extraParams = new HashMap<>();
    private ProgressDialog progressDialog ;
    /**
     * Set to the login name in onCreate and sent as customerMobile with purchases.
     */
    private String customerMobile;
    Map<String, String> balanceParams = new HashMap<>();
    Map<String, String> headerParams = new HashMap<>();
    ActionBar actionBar;
    ProgressBar progressBar;
    NetworkChecker connectivity;
    ApiClient apiClient;
    ScrollView scrollView;
    CardView utilityCard;
    TextView billerTitleView;
    TextView customerNameView;
    TextView referenceView;
    /**
     * Encrypted preference store opened with the login name as its password.
     */
    EncryptedPreferences tokenStore;


    /**
     * Builds the screen in its first state, with only the account input and the verify button
     * visible. It copies the package details from the extras and starts the merchant details load
     * behind a non-cancelable dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_tvdata_modified);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker(this);
        internetConnectionChecker.showNoInternetDialog();
        progressBar = findViewById(R.id.progressBid1);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        customerIdInput = findViewById(R.id.editCustomerID);
        customerIdInput.clearFocus();
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        connectivity = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // A single connectivity check. Later submits rely on this value, not on a new check.
        connected = connectivity.isConnected();
        // Open the per-user preference store and read the API token from it
        loginName = UserPrefs.getLoginName(this);
        // The token can only be read back with the same login name used as the password. If the
        // key is missing, getString returns the empty default, and that empty token is then sent
        // with requests.
        tokenStore = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = tokenStore.getString("PP_TOKEN", "");
        // The customer mobile sent with purchases is the same login name used above.
        customerMobile = UserPrefs.getLoginName(this);
        verifyButton = findViewById(R.id.btnVerifyId);
        saveButton = findViewById(R.id.btnSave);
        scrollView = findViewById(R.id.scrollViewbid);
        utilityCard = findViewById(R.id.UtilityCard);
        billerTitleView = findViewById(R.id.tvBillerTitle);
        customerNameView = findViewById(R.id.tvCustomerName);
        referenceView = findViewById(R.id.tvAirtimePhoneNumber);
        extras = getIntent().getExtras();
        // Without extras, every package field stays null, and the title below then reads "Pay TV
        // for null".
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            payTvType = (String) extras.get("pay_tv");
            interswitchCode = (String) extras.get("interswitch_code");
            frequency = (String) extras.get("frequency");
            dataVolume = (String) extras.get("data_volume");
            amount = (String) extras.get("amount");
            charge = (String) extras.get("charge");
            isSemiProduction = (String) extras.get("is_semi_production");
            packageCode = (String) extras.get("package_code");
        }
        // Each title change in this class sets the custom view again and then looks up
        // action_bar_title afresh, so the lookup always finds the view that is currently shown.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView title = findViewById(R.id.action_bar_title);
        title.setText("Pay TV for "+payTvType);
        // Only the input and the verify button start visible. The save button and the result card
        // appear only after a successful validation.
        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        utilityCard.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = format1.format(calendar.getTime());
        //Init progressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        // Not cancelable, so the screen stays blocked until MerchantDetailsTask closes it, whether
        // or not its reply parses. The cashback flag that task loads is read when a purchase reply
        // arrives.
        progressDialog.show();
        // Load the merchant's cashback settings
        mMerchantDetailsTask = new MerchantDetailsTask();
        mMerchantDetailsTask.execute((Void) null);
        // The progress bar stays hidden until a request is started.
        progressBar.setVisibility(View.GONE);
        // Purchase entry point. The only code here that makes this button visible is the
        // validation success branch, so a purchase always follows a successful validation in the
        // same screen.
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One pay-TV type, matched by name regardless of case, goes through the
                        // bundle endpoint. Every other type goes through the "all" endpoint, whose
                        // request also carries the verified customer name.
                        if (payTvType.toLowerCase().equalsIgnoreCase("ZUKU")) {
                            submitBundle();
                        }
                        else {
                            submitAll();
                        }
                    }
                });
        verifyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the account check. Its success reply supplies the transactionRef
                        // and customerName that the later purchase request sends.
                        verifyAccount();
                    }
                });
    }

    /**
     * The toolbar's up arrow closes this screen and returns to whatever activity is below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Guards the "all" purchase path. An empty input gets an error and focus, a missing connection
     * at start-up shows an alert, and otherwise confirmAllPurchase runs. After validation the
     * input holds the verified id, so that is the value read here.
     */
    private void submitAll() {
        // Store the entered account number.
        customerId = customerIdInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // The account number is required.
        if (TextUtils.isEmpty(customerId)) {
            customerIdInput.setError(getString(R.string.error_field_required));
            focusView = customerIdInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }
        else {
            // Uses the start-up connectivity flag, not a fresh check.
            if (!connected ){apiClient.showAlert("Internet Connection","Internet is Required!");}
            else {
                confirmAllPurchase();
            }
        }
    }


    /**
     * Same guards as submitAll, but it leads to confirmBundlePurchase and the bundle endpoint.
     */
    private void submitBundle() {
        // Store the entered account number.
        customerId = customerIdInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // The account number is required.
        if (TextUtils.isEmpty(customerId)) {
            customerIdInput.setError(getString(R.string.error_field_required));
            focusView = customerIdInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }
        else {
            if (!connected ){apiClient.showAlert("Internet Connection","Internet is Required!");}
            else {
                confirmBundlePurchase();
            }
        }
    }

    /**
     * Checks the account number with the server. After the same empty-input and connectivity
     * guards, it builds the request body, hides the form behind the progress bar and starts
     * ValidateAccountTask.
     */
    private void verifyAccount() {
        // Store the entered account number.
        customerId = customerIdInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // The account number is required.
        if (TextUtils.isEmpty(customerId) ) {
            customerIdInput.setError(getString(R.string.error_field_required));
            focusView = customerIdInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }
        else {
            if (!connected ){apiClient.showAlert("Internet Connection","Internet is Required!");}
            else {
                // This local JSONObject hides the map field of the same name, and it is the body
                // that is actually posted.
                final JSONObject extraParams = new JSONObject();
                try {
                        extraParams.put("bill_type", payTvType);
                        extraParams.put("payment_code", interswitchCode);
                        extraParams.put("customer_id", customerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // The form is hidden while the request runs. ValidateAccountTask's callbacks bring
                // it back.
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView title = findViewById(R.id.action_bar_title);
                title.setText("Validating TV Account Number ... ");
                mValidateTask = new ValidateAccountTask(extraParams);
                mValidateTask.execute((Void) null);
            }
        }
    }

    /**
     * Posts the confirmed purchase to the bundle endpoint off the UI thread. onPostExecute then
     * sorts the reply text into success, failure or other outcomes on the UI thread.
     */
    public class BundleSubscribeTask extends AsyncTask<Void, Void, String> {
        JSONObject params;
        BundleSubscribeTask(JSONObject params) {
            this.params = params;
        }
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread. The reply text is returned as is, and all parsing
            // happens in onPostExecute.
            return apiClient.post(this.params,"collections_production/merchant_mobile_requests_tv_bundle_v2/",token);
        }
        @Override
        protected void onPostExecute(String response) {
            mSubscribeBundleTask = null;
            // The reply is lowercased before matching. UUID text is lowercase, so the ref id still
            // matches. For example, a reply that contains the sent ref id and the word "Success"
            // counts as success. The "success" check comes before "failed", so a reply containing
            // both counts as a success.
            if (response.toLowerCase().contains(refId)){
                if (response.toLowerCase().contains("success")){
                    // cash_back stays null if the reply is not a JSON object or lacks that key,
                    // and the cashback message then shows "UGX null".
                    String cashback = null;
                    try {
                        JSONObject responseDetails = new JSONObject(response);
                        cashback = responseDetails.getString("cash_back");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The cashback setting loaded by MerchantDetailsTask picks the success message
                    // and the tag set passed to OneSignal.sendTags. If it failed to load, the flag
                    // is null and the purchase counts as one without cashback.
                    if ("true".equalsIgnoreCase(airtimeCashback)) {
                        // The same toast is queued three times in a row, which keeps the message
                        // on screen for three long toast periods.
                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "TV Subscription Purchase Successful; You have earned UGX "+cashback+" Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                        }
                        // The cashback branch tags the OneSignal user with two keys. The other
                        // branch sends a single airtime_buy tag.
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("cashback_on_airtime", "1");
                            tags.put("data_combo_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                    }
                    // This is the exact opposite of the test above, so exactly one of the two
                    // blocks runs.
                    if (!"true".equalsIgnoreCase(airtimeCashback)) {
                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "TV Subscription Purchase Successful", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                    }
                    // Returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
                    // existing MainActivity in the task, and finish closes this screen as well.
                    Intent intent = new Intent(tap2paypdtnTvSubscribeActivity.this, MainActivity.class);
                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else if (response.toLowerCase().contains("failed")) {
                    Toasty.error(getApplicationContext(), "Error: Please try again later" , Toast.LENGTH_LONG, true).show();
                    Intent intent = new Intent(tap2paypdtnTvSubscribeActivity.this, MainActivity.class);
                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                }
            }
            else if (response.toLowerCase().contains("incorrect")){
                Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
            }
            else {
                Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
            }
            // On the paths that stay on this screen, the input and the verify button end hidden
            // and the progress bar gives way to the form again, so the purchase can be retried.
            progressBar.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        /**
         * On cancel, the task field is cleared and the same controls are hidden as after a reply,
         * but the scroll view is not shown again.
         */
        @Override
        protected void onCancelled() {
            mSubscribeBundleTask = null;
            progressBar.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
        }
    }





    /**
     * Checks affordability and then asks for confirmation. The wallet balance is parsed with a US
     * number format and truncated by intValue, so "10,000.90" becomes 10000. With amount "9500"
     * and charge "500", the sum 10000 is not above 10000, so the dialog opens. With amount "9600",
     * the sum 10100 is too high and only a toast appears.
     */
    public void confirmBundlePurchase() {
        customerId = customerIdInput.getText().toString();
        Integer balance;
        try{
            // If the balance text cannot be parsed as a number, parse throws ParseException, which
            // the catch at the end only logs, so neither a toast nor a dialog appears.
            NumberFormat nf= NumberFormat.getNumberInstance(Locale.US);
            balance = nf.parse(walletBalance).intValue();
            int payment = Integer.parseInt(amount);
            int commission = Integer.parseInt(charge);
            if((payment+commission) > balance){
                Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
            }
            else {
                AlertDialog.Builder confirmPurchase = new AlertDialog.Builder(this);
                confirmPurchase.setCancelable(true);
                confirmPurchase.setTitle("TV Subscription Confirmation");
                // With a zero charge the message leaves out the service charge line.
                if (Integer.parseInt(charge)==0){
                confirmPurchase.setMessage("Are you sure you want to buy "+frequency+" "+dataVolume + " of UGX "+amount+" for Account Number "+customerId);}
                else {
                    confirmPurchase.setMessage("Are you sure you want to buy "+frequency+" "+dataVolume + " of UGX "+amount+" for Account Number "+customerId +" \n Service Charge : UGX "+charge );
                }
                // On YES, the form is hidden, a request is built with a fresh refId, and
                // BundleSubscribeTask is started. Each confirmation gets its own UUID, so a retry
                // never reuses the id of an earlier attempt.
                confirmPurchase.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                progressBar.setVisibility(View.VISIBLE);
                                customerIdLayout.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.GONE);
                                scrollView.setVisibility(View.GONE);
                                actionBar.setCustomView(R.layout.action_bar_title_layout);
                                TextView title = findViewById(R.id.action_bar_title);
                                title.setText("Subscribing, Please wait ... ");
                                JSONObject extraParams = new JSONObject();
                                try {
                                    // The refId field is written here, before the task starts, and
                                    // onPostExecute reads it back to match the reply.
                                    UUID uuid = UUID.randomUUID();
                                    refId = String.valueOf(uuid);
                                    extraParams.put("ref_id", refId);
                                    extraParams.put("amount", amount);
                                    extraParams.put("charge", charge);
                                    extraParams.put("partyId", customerId);
                                    extraParams.put("interswitch_code", interswitchCode);
                                    extraParams.put("student_id", packageCode);
                                    extraParams.put("payeeNote", payTvType);
                                    extraParams.put("customerMobile", customerMobile);
                                    extraParams.put("payerMessage", "Veldevik");
                                    extraParams.put("frequency", frequency);
                                    extraParams.put("data_volume", dataVolume);
                                    // transactionRef comes from the earlier validation reply.
                                    extraParams.put("transactionRef", transactionRef);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.VISIBLE);
                                mSubscribeBundleTask = new BundleSubscribeTask(extraParams);
                                mSubscribeBundleTask.execute((Void) null);
                            }
                        });

                // Cancel only closes the dialog, and nothing is sent.
                confirmPurchase.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = confirmPurchase.create();
                alertDialog.show();

                // AlertDialog.getButton returns the buttons only once the dialog is shown, so the
                // colors are set after show().
                Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setBackgroundColor(Color.RED);

                Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setBackgroundColor(Color.GREEN);
            }
        }catch (ParseException e){
            e.printStackTrace();
        }
    }






    /**
     * Same request and reply handling as BundleSubscribeTask, but it posts to the "all" endpoint,
     * which also receives the customer name.
     */
    public class SubscribeAllTask extends AsyncTask<Void, Void, String> {
        JSONObject params;
        SubscribeAllTask(JSONObject params) {
            this.params = params;
        }
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw reply text for onPostExecute.
            return apiClient.post(this.params,"collections_production/merchant_mobile_requests_tv_bundle_v2_all/",token);
        }
        @Override
        protected void onPostExecute(String response) {
            mSubscribeAllTask = null;
            // Same matching rules as the bundle reply: both sides are lowercased, the ref id must
            // be present, and "success" is checked before "failed".
            if (response.toLowerCase().contains(refId)){
                if (response.toLowerCase().contains("success")){
                    String cashback = null;
                    try {
                        JSONObject responseDetails = new JSONObject(response);
                        cashback = responseDetails.getString("cash_back");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The cashback flag loaded at start-up picks the message and tag set, and a
                    // null flag counts as no cashback.
                    if ("true".equalsIgnoreCase(airtimeCashback)) {
                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "TV Subscription Purchase Successful; You have earned UGX "+cashback+" Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("cashback_on_airtime", "1");
                            tags.put("data_combo_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                    }
                    if (!"true".equalsIgnoreCase(airtimeCashback)) {
                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "TV Subscription Purchase Successful", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                    }
                    Intent intent = new Intent(tap2paypdtnTvSubscribeActivity.this, MainActivity.class);
                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else if (response.toLowerCase().contains("failed")) {
                    Toasty.error(getApplicationContext(), "Error: Please try again later" , Toast.LENGTH_LONG, true).show();
                    Intent intent = new Intent(tap2paypdtnTvSubscribeActivity.this, MainActivity.class);
                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                }
            }
            else if (response.toLowerCase().contains("incorrect")){
                Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
            }
            else {
                Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
            }
            // On every path that does not finish the activity, the form comes back with the input
            // and the verify button hidden, so only the save button is left to retry.
            progressBar.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        /**
         * On cancel, the task field is cleared and the controls are hidden, but the scroll view
         * stays as it was.
         */
        @Override
        protected void onCancelled() {
            mSubscribeAllTask = null;
            progressBar.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
        }
    }





    /**
     * Same balance check and confirmation as confirmBundlePurchase. The request also carries
     * customerName and is sent by SubscribeAllTask.
     */
    public void confirmAllPurchase() {
        customerId = customerIdInput.getText().toString();
        Integer balance;
        try{
            NumberFormat nf= NumberFormat.getNumberInstance(Locale.US);
            balance = nf.parse(walletBalance).intValue();
            int payment = Integer.parseInt(amount);
            int commission = Integer.parseInt(charge);
            // The purchase amount plus the service charge must not be above the parsed wallet
            // balance.
            if((payment+commission) > balance){
                Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
            }
            else {
                AlertDialog.Builder confirmPurchase = new AlertDialog.Builder(this);
                confirmPurchase.setCancelable(true);
                confirmPurchase.setTitle("TV Subscription Confirmation");
                if (Integer.parseInt(charge)==0){
                      confirmPurchase.setMessage("Are you sure you want to buy "+frequency+" "+dataVolume + " of UGX "+amount+" for Account Number "+customerId);}
                else {
                    confirmPurchase.setMessage("Are you sure you want to buy "+frequency+" "+dataVolume + " of UGX "+amount+" for Account Number "+customerId +" \n Service Charge : UGX "+charge );
                    }
                confirmPurchase.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            // YES hides the form, makes a new refId and starts SubscribeAllTask
                            // with the request built below.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                progressBar.setVisibility(View.VISIBLE);
                                customerIdLayout.setVisibility(View.GONE);
                                verifyButton.setVisibility(View.GONE);
                                scrollView.setVisibility(View.GONE);
                                actionBar.setCustomView(R.layout.action_bar_title_layout);
                                TextView title = findViewById(R.id.action_bar_title);
                                title.setText("Subscribing, Please wait ... ");
                                JSONObject extraParams = new JSONObject();
                                try {
                                    UUID uuid = UUID.randomUUID();
                                    refId = String.valueOf(uuid);;
                                    extraParams.put("ref_id", refId);
                                    extraParams.put("amount", amount);
                                    extraParams.put("charge", charge);
                                    extraParams.put("partyId", customerId);
                                    extraParams.put("interswitch_code", interswitchCode);
                                    extraParams.put("student_id", packageCode);
                                    extraParams.put("payeeNote", payTvType);
                                    extraParams.put("payerMessage", "Veldevik");
                                    extraParams.put("frequency", frequency);
                                    extraParams.put("data_volume", dataVolume);
                                    extraParams.put("transactionRef", transactionRef);
                                    extraParams.put("customerMobile", customerMobile);
                                    // customerName is set by validation. JSONObject.put drops the
                                    // key when the value is null.
                                    extraParams.put("customerName", customerName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.VISIBLE);
                                mSubscribeAllTask = new SubscribeAllTask(extraParams);
                                mSubscribeAllTask.execute((Void) null);
                            }
                        });

                confirmPurchase.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = confirmPurchase.create();
                // The buttons can only be fetched and colored after show().
                alertDialog.show();

                Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setBackgroundColor(Color.RED);

                Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setBackgroundColor(Color.GREEN);
            }
        }catch (ParseException e){
            e.printStackTrace();
        }
    }


    /**
     * Posts the account check and, on success, turns the screen into its purchase state. That
     * state shows a summary card, locks the input to the verified id and reveals the save button.
     */
    public class ValidateAccountTask extends AsyncTask<Void, Void, String> {
        JSONObject params;
        ValidateAccountTask(JSONObject params) {
            this.params = params;
        }
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw reply text.
            return apiClient.post(this.params,"interswitch_api/validate_all/",token);
        }
        @Override
        protected void onPostExecute(String response) {
            mValidateTask = null;
            // The form stays hidden while the reply is parsed. Each branch below decides how it is
            // restored.
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            JSONObject jsonObj = null;
            String message = null;
            // If the reply is not a JSON object or lacks "response", message stays null and the
            // reply falls to the last branch, which shows it raw.
            try {
                jsonObj = new JSONObject(response);
                message = jsonObj.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The four values are read in order from the nested "message" object. A missing key
            // stops the reading there, so the fields already read keep their new values and the
            // rest keep their old ones.
            if (message != null && message.equalsIgnoreCase("success")) {
                JSONObject invoiceDetails;
                try {
                    invoiceDetails = jsonObj.getJSONObject("message");
                    paymentItem = invoiceDetails.getString("paymentItem");
                    verifiedCustomerId = invoiceDetails.getString("customerId");
                    customerName = invoiceDetails.getString("customerName");
                    transactionRef = invoiceDetails.getString("transactionRef");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both branches set the same title, so after a success the title always shows the
                // wallet balance text.
                if(isSemiProduction.equalsIgnoreCase("true")) {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView title = findViewById(R.id.action_bar_title);
                    title.setText("Wallet Balance: UGX " + walletBalance);
                }
                else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView title = findViewById(R.id.action_bar_title);
                    title.setText("Wallet Balance: UGX " + walletBalance);
                }
                // A paymentItem matching this name, regardless of case, gets a title built from
                // the package extras. Any other item is shown by its own name.
                if (paymentItem.equalsIgnoreCase("zuku tv")) {
                    billerTitleView.setText(dataVolume+" - "+frequency + " for "+ amount);
                }
                else {
                    billerTitleView.setText(paymentItem + " for");
                }
                referenceView.setText("REF: " + verifiedCustomerId);
              // A customerName containing the dash placeholder is replaced by a fixed label
              // instead of being shown.
              if (customerName.contains("-----")) {
                    customerNameView.setText("Phone Number");
                }
                else {
                    customerNameView.setVisibility(View.VISIBLE);
                    customerNameView.setText(customerName);
                }
                // The purchase state is reached only here. The card and the save button appear,
                // and the input is filled with the server's id and disabled, so every later submit
                // sends exactly the verified id.
                utilityCard.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                customerIdLayout.setVisibility(View.GONE);
                customerIdInput.setText(verifiedCustomerId);
                customerIdInput.setEnabled(false);
                verifyButton.setVisibility(View.GONE);
            }
            else if ("error".equalsIgnoreCase(message)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(tap2paypdtnTvSubscribeActivity.this);
                alertDialog.setCancelable(true);
                alertDialog.setTitle("Verification Error");
                // This reply carries no details, so the number named is the one just entered.
                alertDialog.setMessage("Please Retry Verification of your TV Account number: "+customerId);
                alertDialog.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
            else {
                Toasty.error(getApplicationContext(), response , Toast.LENGTH_LONG, true).show();
                // This early return skips the view restore at the end, so this path restores the
                // form itself for another try.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                return;
            }
            // Both the success and "error" branches end here, which brings the form back in place
            // of the progress bar.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        /**
         * On cancel, the form is restored just as after a reply.
         */
        @Override
        protected void onCancelled() {
            mValidateTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Loads the merchant details, with the token, from a fixed path. onPostExecute expects a JSON
     * array whose entries carry the cashback rate and flag, and it closes the start-up dialog
     * however the parse ends.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw reply text.
            return apiClient.get("merchant_pro/details/598",token);
        }

        @Override
        protected void onPostExecute(String response) {
            mMerchantDetailsTask = null;
            try {
                // A reply that is not a JSON array throws here, which skips the loop and leaves
                // the cashback fields unset.
                JSONArray jsonArray = new JSONArray(response);
                ArrayList<HashMap<String, String>> jsonList = new ArrayList<>();

                for(int i =0; i<jsonArray.length();i++) {
                    HashMap<String, String> jsonMap = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getString and getBoolean throw if a key is missing or has the wrong type.
                    // The loop then stops, and any values from earlier entries stay in place.
                    airtimeCashbackRate = jsonObject.getString("airtime_cashback_rate");
                    // Stored as the text "true" or "false" so the reply handlers can compare
                    // strings. With several entries the last one wins, and an empty array leaves
                    // both fields unset, which the reply handlers treat as no cashback.
                    airtimeCashback = String.valueOf(jsonObject.getBoolean("airtime_cashback"));
                    // Each entry adds an empty map to a local list that is not read after the
                    // loop.
                    jsonList.add(jsonMap);
                }
                // Closes the blocking dialog opened in onCreate once every entry has been read, or
                // once the reply has failed to parse.
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
            catch (Exception e1) {
                e1.printStackTrace();
                progressDialog.dismiss();
            }
        }
        /**
         * A cancelled load also closes the dialog. The cashback flag then stays null, and
         * purchases count as having no cashback.
         */
        @Override
        protected void onCancelled() {
            mMerchantDetailsTask = null;
            progressDialog.dismiss();
        }
    }
}
