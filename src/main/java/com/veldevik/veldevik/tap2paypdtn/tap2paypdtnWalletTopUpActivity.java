/*
 * Collects a top-up amount and a payer phone number, asks the user to confirm, and posts the
 * result to the backend as a wallet top-up request. On creation it reads the login name and the
 * stored token, shows the balance passed in the intent extras, and starts MerchantTask behind a
 * blocking dialog to learn whether premium charges apply. The submit button validates the inputs,
 * picks one of two confirmation dialogs according to premiumMerchant, and on YES calls
 * submitTopUp, which builds the JSON body and runs TopUpTask. TopUpTask's reply decides whether
 * the screen closes or shows the server text, and the progress bar and form swap visibility while
 * the request runs.
 */
package com.veldevik.veldevik.tap2paypdtn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnWalletTopUpActivity extends AppCompatActivity {


    EditText amountInput;
    EditText numberInput;
    EditText reasonInput;

    String amountText;
    String numberText;
    String reasonText;
    TextInputLayout amountLayout;
    TextInputLayout numberLayout;
    TextInputLayout reasonLayout;
    Button submitButton;

    /**
     * Set once in onCreate and read by the submit handler; it is not refreshed afterwards, so it
     * reflects connectivity when the screen opened.
     */
    Boolean internetAvailable=false;

    /**
     * Both task references are set back to null in their task's onPostExecute and onCancelled.
     */
    TopUpTask topUpTask;
    MerchantTask merchantTask;
    Boolean submitting = false;

    EncryptedPreferences tokenStore;
    NetworkChecker internetChecker;
    ApiClient apiClient;

    /**
     * Read from tokenStore under the key PP_TOKEN, defaulting to an empty string, and sent with
     * both the merchant fetch and the top-up post.
     */
    private String apiToken;
    String userId;
    private String userPhone;

    Bundle extras;
    String walletBalance;
    /**
     * A fresh random UUID for each submit; TopUpTask searches the reply for it to tie the response
     * to this request.
     */
    String refId;
    String businessName;
    String isSemiProduction;

    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    ScrollView scrollView;

    private Boolean premiumFallback = false;
    /**
     * Starts false; only a successful parse in MerchantTask can set it true, so a submit made
     * without that parse gets the plain confirmation with no charge shown.
     */
    private Boolean premiumMerchant = premiumFallback;
    String premiumFlag;
    /**
     * Kept as a string and parsed to Float only in the premium branch of the submit handler.
     */
    String premiumRate;
    String merchantId;
    String merchantCharged;
    String walletCharged;

    Calendar calendar = Calendar.getInstance();
    Map<String, String> requestHeaders = new HashMap<String, String>();
    Map<String, String> responseFields = new HashMap<String, String>();

    ActionBar actionBar;


    /**
     * Accepts exactly ten digits: 07, then 7 or 8, then seven digits. For example, 0771234567
     * passes and 077123456 (nine digits) fails. Only mtnPattern and airtelPattern are consulted by
     * the submit check.
     */
    Pattern mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");

    Pattern africellPattern = Pattern.compile("^07[9]\\d{7}$");
    Pattern utlPattern = Pattern.compile("^07[1]\\d{7}$");


    /**
     * Reads amountText and numberText that the click handler captured, so it is only meaningful
     * after a validated click and a YES in the confirmation dialog.
     */
    private void submitTopUp() {
        /**
         * Convert to JSONObject
         */
        JSONObject payload = new JSONObject();

        try {
            payload.put("amount", amountText);

            // Validated numbers always begin with 07, so this branch runs and the leading 0
            // becomes 256; for example, 0771234567 is sent as partyId 256771234567. numberText
            // itself is overwritten as well.
            if (numberText.startsWith("0")) {
                numberText = numberText.replaceFirst("(0)", "256");
                payload.put("partyId", numberText);
            }
            payload.put("payeeNote", "Wallet Top Up");
            payload.put("payerMessage", "Tillora");

            refId = String.valueOf(UUID.randomUUID());
            payload.put("ref_id", refId);

        } catch (JSONException e1) {
            // A failure here is only printed, and the task still runs with whatever keys were put
            // before the failure.
            e1.printStackTrace();
        }

        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();

        // Hides the form while the request is in flight; TopUpTask restores it in onPostExecute or
        // onCancelled.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        topUpTask = new TopUpTask(payload);
        topUpTask.execute((Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_topup);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        /**
         * Widget Elements
         */
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);

        // Fixed id appended to the merchant-details path that MerchantTask fetches.
        merchantId = "905";

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        /**
         * Initialize Classes
         */
        internetChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        internetAvailable = internetChecker.isConnected();

        /**
         * Sharedpreference Object
         */
        userId = UserPrefs.getLoginName(tap2paypdtnWalletTopUpActivity.this);
        // The encryption password is the login name, the same value that is later prefilled as the
        // phone number.
        tokenStore = new EncryptedPreferences.Builder(tap2paypdtnWalletTopUpActivity.this).withEncryptionPassword(userId).build();
        apiToken = tokenStore.getString("PP_TOKEN", "");
        userPhone = UserPrefs.getLoginName(tap2paypdtnWalletTopUpActivity.this);

        /**
         * Main Layout Widgets
         */
        submitButton = findViewById(R.id.btnSave);
        numberInput = findViewById(R.id.editNumber);
        numberInput.setText(userPhone);
        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();

        /**
         * Retrieve Extras
         */
        extras = getIntent().getExtras();
        // Without extras, walletBalance stays null and the title's string concatenation shows the
        // text "null".
        if(extras != null){
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            isSemiProduction = (String) extras.get("is_semi_production");
        }

        /**
         * Set ActionBar Title
         */
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        final TextView textview = findViewById(R.id.action_bar_title);
        textview.setText("Your Wallet Balance: \n "+walletBalance);

        /**
         * Check if a premium Merchant
         */
        progressDialog = new ProgressDialog(tap2paypdtnWalletTopUpActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        merchantTask = new MerchantTask();
        merchantTask.execute((Void) null);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = simpleDateFormat.format(calendar.getTime());

        // The form is made visible at once; the modal dialog above it is what holds the user back.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        /**
         * Submit Button
         */
        submitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Store values at the time of the verify attempt.
                amountText = amountInput.getText().toString();
                numberText = numberInput.getText().toString();
                reasonText = reasonInput.getText().toString();
                View focusView = null;
                boolean cancel = false;

                // Check for a valid amount.
                if (TextUtils.isEmpty(amountText)){
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                }else if (!amountText.matches("\\d{1,9}") || Integer.parseInt(amountText) < 500){
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than 500", Toast.LENGTH_LONG, true).show();
                    focusView = amountInput;
                    cancel = true;
                }
                // Check for a valid Phone Number, if the user entered one.
                if (TextUtils.isEmpty(numberText)) {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                }else {
                    /**
                     * Verify if a valid MTN or Airtel Phone Number has Been Supplied
                     */

                    Matcher mtnMatcher = mtnPattern.matcher(numberText);
                    Matcher airtelMatcher = airtelPattern.matcher(numberText);

                    // The number is accepted when either pattern matches.
                    if (!mtnMatcher.matches() && !airtelMatcher.matches()) {
                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number to pay from; We support only MTN and Airtel mobile money", Toast.LENGTH_LONG, true).show();
                        focusView = numberInput;
                        cancel = true;
                    }
                }
                /**
                 *
                 * Save
                 */
                if (cancel) {
                    // There was an error; don't attempt verify and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Uses the connectivity snapshot taken in onCreate.
                    if (internetAvailable == false) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        /**
                         * Pay control with our premiumMerchant code
                         */
                        if (premiumMerchant){
                            // The charge is rate times amount, rounded up. For example,
                            // premiumRate "0.25" with amount 1001 gives 250.25, which becomes
                            // "251". It is only displayed; the payload carries the amount
                            // unchanged.
                            Float transCharge = Float.valueOf(premiumRate);
                            Float actualCharge = transCharge * (Integer.parseInt(amountText));

                            String charge = String.valueOf((int) Math.ceil(actualCharge));

                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnWalletTopUpActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("Pay Confirmation");
                            builder.setMessage("Are you sure you want to pay UGX "+amountText+" to your Tillora Wallet ?  \n You will be Charged UGX "+charge+" for this transaction");
                            // YES in either dialog leads to submitTopUp. Cancel only closes the
                            // dialog and leaves the inputs as typed.
                            builder.setPositiveButton(
                                    "YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            /**
                                             * submit payment
                                             */
                                            submitTopUp();
                                        }
                                    });

                            builder.setNegativeButton(
                                    "Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            // AlertDialog buttons exist only once the dialog has been shown, so
                            // the colouring has to come after alert.show().
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);

                        }else if (!premiumMerchant){

                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnWalletTopUpActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("Wallet TopUp Confirmation");
                            builder.setMessage("Are you sure you want to TopUp UGX "+amountText+" to your Tillora Wallet ? ");
                            builder.setPositiveButton(
                                    "YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            /**
                                             * submit payment
                                             */
                                            submitTopUp();
                                        }
                                    });

                            builder.setNegativeButton(
                                    "Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);

                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the wallet top up request.
     */
    @SuppressLint("StaticFieldLeak")
    public class TopUpTask extends AsyncTask<Void, Void, String> {

        /**
         * Built by submitTopUp, including the refId that onPostExecute later looks for.
         */
        JSONObject payload;

        TopUpTask(JSONObject payload) {
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            /**
             * Submit top up request
             * AuthToken required
             */
            return apiClient.post(payload, "collections_production/merchant_mobile_requests_wallet_topup/", apiToken);
        }
        @Override
        protected void onPostExecute(String apiResponse) {
            topUpTask = null;

            // The reply is lowercased before matching. UUID.toString yields lowercase hex, so
            // refId still matches. A reply without refId is shown raw and the screen stays open.
            if (apiResponse.toLowerCase().contains(refId)){
                // "success" is tested before "failed", so a reply containing both words counts as
                // a success.
                if (apiResponse.toLowerCase().contains("success")){

                    Toasty.success(getApplicationContext(), "Wallet Top Success", Toast.LENGTH_LONG, true).show();

                    finish();
                }else {
                    if (apiResponse.toLowerCase().contains("failed")){

                        // The same error toast is queued three times back to back, which keeps it
                        // on screen longer before the activity finishes.
                        for (int i = 0; i < 3; i++) {
                        Toasty.error(getApplicationContext(), "Failed TopUp: Insufficient Mobile Money Balance or Service Temporary Offline, Try using alternative network", Toast.LENGTH_LONG, true).show();
                        }
                        finish();
                    }else {
                        // The reply carries the ref but neither keyword, so it is shown verbatim
                        // and the activity stays open for another try.
                        Toasty.error(getApplicationContext(), apiResponse, Toast.LENGTH_LONG, true).show();
                    }
                }
            } else {
                Toasty.error(getApplicationContext(), apiResponse, Toast.LENGTH_LONG, true).show();
            }

            // Restores the form on every path, including those that have just called finish.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            topUpTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the merchant details to check for premium charges.
     */
    @SuppressLint("StaticFieldLeak")
    public class MerchantTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            /**
             * Fetch merchant details
             * AuthToken required
             */
            return apiClient.get("merchant_pro/details/"+merchantId, apiToken);
        }
        @Override
        protected void onPostExecute(String apiResponse) {
            merchantTask = null;

            try {

                // Expects a top-level JSON array. Any other reply throws, is caught below, and
                // leaves premiumMerchant unchanged.
                JSONArray itemsArray = new JSONArray(apiResponse);

                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

                // Each element overwrites the four fields, so the last element's values win. rows
                // only collects empty maps and is not read afterwards.
                for (int i = 0; i < itemsArray.length(); i++) {

                    Map<String, String> item = new HashMap<String, String>();

                    JSONObject itemObject = itemsArray.getJSONObject(i);

                    premiumFlag = String.valueOf(itemObject.getBoolean("merchant_premium"));
                    premiumRate = itemObject.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(itemObject.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(itemObject.getBoolean("veldevik_wallet_charged"));

                    rows.add(item);

                }

                // If the array is empty, premiumFlag is still null here, so this call throws into
                // the general catch and premiumMerchant keeps its previous value.
                premiumMerchant = premiumFlag.equalsIgnoreCase("true") ? true : false;

            } catch (JSONException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }

            /**
             * dismiss progressDialog
             */
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // Dismissing on cancel too keeps the non-cancellable dialog from staying up forever.
            merchantTask = null;
            progressDialog.dismiss();
        }
    }
}
