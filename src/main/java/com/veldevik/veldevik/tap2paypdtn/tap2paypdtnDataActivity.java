/*
 * Runs a data bundle purchase screen that draws on a prepaid wallet. onCreate fetches merchant
 * cashback settings in the background behind a blocking progress dialog. The verify button checks
 * the typed phone number against per-network patterns and sends it for validation with
 * PhoneValidationTask. A successful reply shows the beneficiary card and starts DataBundlesTask,
 * whose reply showDataBundles turns into a clickable list. Confirming a bundle posts a purchase
 * with DataPurchaseTask, and the reply is matched against a fresh reference id before the screen
 * moves on. The tasks share activity fields: network, transactionRef, refId, airtimeCashback and
 * walletBalance carry values from one step to the next.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;

import es.dmoral.toasty.Toasty;

import de.hdodenhof.circleimageview.CircleImageView;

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
 * Every network call runs in an AsyncTask subclass whose result handler runs on the UI thread and
 * writes back into this activity's fields, so those fields serve as the hand-off between steps.
 */
public class tap2paypdtnDataActivity extends AppCompatActivity {

    NetworkChecker networkChecker;
    String frequency;
    String dataVolume;
    Boolean isOnline;
    ApiClient apiClient;
    Boolean isVerified;
    TextInputLayout customerIdLayout;
    Button verifyButton;
    EditText customerIdField;
    PhoneValidationTask phoneValidationTask;
    private String apiToken;
    ProgressBar progressBar;
    ActionBar actionBar;
    TextView billerTitle, beneficiaryLabel;
    RelativeLayout dataBundlesCard;
    TextView customerNameView, airtimePhoneView;
    CardView utilityCard;
    private CircleImageView profileImage;
    ProgressBar spinner;
    AirtimePurchaseTask airtimePurchaseTask;
    /**
     * customerId and customerName come from a successful validation reply; airtimeCashback comes
     * from the merchant details reply; isSemiProduction comes from the launching intent.
     */
    String customerId, customerName, airtimeCashback,isSemiProduction;
    /**
     * transactionRef is filled by phone validation and sent with each purchase; walletBalance is
     * the formatted balance string passed in through the intent extras; network is the network
     * label chosen by verifyPhoneNumber.
     */
    String transactionRef, walletBalance, phoneNumber,network,networkName;
    String packageCode, description, logoUrl, interswitchCode;
    private String customerMobile;
    private DataBundlesTask dataBundlesTask;
    Bundle extras;
    ListView bundleListView;
    DataBundleAdapter bundleAdapter;
    String accountId, amount;
    Map<String, String> pendingParams = new HashMap<>();
    Map<String, String> requestParams;
    Map<String, String> responseParams;
    private ProgressDialog progressDialog;
    String businessName, airtimeCashbackRate;
    MerchantDetailsTask merchantDetailsTask;
    DataPurchaseTask dataPurchaseTask;
    private Boolean isProcessing, isDone;
    /**
     * One compiled pattern per number family; verifyPhoneNumber decides with the MTN, Airtel and
     * Africell patterns.
     */
    Pattern mtnPattern, landlinePattern, airtelPattern, africellPattern, utlPattern;
    /**
     * refId is regenerated for every confirmed purchase and is searched for in the purchase reply
     * to tie that reply to the request.
     */
    String refId, createdBy;
    Calendar calendar;
    EncryptedPreferences securePreferences;

    /**
     * Boolean wrapper fields start as false so that later unboxing reads such as !isOnline work
     * before onCreate assigns them; isOnline only gets its real value in onCreate.
     */
    public tap2paypdtnDataActivity() {
        isOnline = false;
        isVerified = false;
        isProcessing = false;
        isDone = false;
        calendar = Calendar.getInstance();
        requestParams = new HashMap<>();
        responseParams = new HashMap<>();
        dataBundlesTask = null;
        // The MTN pattern takes ten digits starting 077 or 078, so "0772123456" matches and sets
        // network to MTN, while "+256772123456" does not match.
        mtnPattern = Pattern.compile("^07[7-8]\\d{7}$");
        landlinePattern = Pattern.compile("^039[0-9]\\d{6}$");
        airtelPattern = Pattern.compile("^07[0|5]\\d{7}$");
        africellPattern = Pattern.compile("^07[9]\\d{7}$");
        utlPattern = Pattern.compile("^07[1]\\d{7}$");
    }//end tap2paypdtnDataActivity constructor


    /**
     * Reads the typed number, resolves its network, and on a valid number starts the server
     * validation; input errors put focus back on the field and nothing is sent.
     */
    private void verifyPhoneNumber() {
        String value;
        phoneNumber = customerIdField.getText().toString();
        View focusView = null;
        boolean cancel = false;
        // An empty field gets the required-field error directly on the EditText rather than a
        // toast.
        if (TextUtils.isEmpty(phoneNumber)) {
            customerIdField.setError(getString(R.string.error_field_required));
            focusView = customerIdField;
            cancel = true;

        } else {

            Matcher mtnMatcher = mtnPattern.matcher(phoneNumber);
            Matcher airtelMatcher = airtelPattern.matcher(phoneNumber);
            Matcher africellMatcher = africellPattern.matcher(phoneNumber);
            Matcher landlineMatcher = landlinePattern.matcher(phoneNumber);

            // The three patterns cannot all match the same ten-digit number, so at most one of the
            // assignments below runs and network ends up holding a single label.
            if (mtnMatcher.matches() || airtelMatcher.matches() || africellMatcher.matches()) {

                if (mtnMatcher.matches()) {
                    network = "MTN";
                }//end MTN
                if (airtelMatcher.matches()) {
                    network = "AIRTEL";
                }
                if (africellMatcher.matches()) {
                    network = "AFRICELL";
                }//end Africell

            } else {
                focusView = customerIdField;
                cancel = true;
                value = "Please Enter a Valid Phone Number. We only have MTN, Airtel, Africell Bundles for now.";
                Toasty.warning(getApplicationContext(), value, Toast.LENGTH_LONG, true).show();
            }//end of the else

        }//end else

        // focusView is non-null here because every path that sets cancel also sets focusView to
        // the input field.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // isOnline is the value read once in onCreate; it is not re-checked here, so a
            // connection lost after the screen opened still passes this test.
            if (!isOnline) {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
            } else {

                JSONObject params = new JSONObject();
                try {
                    // Only the first "0" is replaced; after validation that is the leading digit,
                    // so "0772123456" is sent as "+256772123456".
                    phoneNumber = phoneNumber.replaceFirst("(0)", "+256");
                    params.put("phone_number", phoneNumber);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Hides the input and button while the request runs; handlePhoneValidation
                // restores them on failure or replaces them with the beneficiary card on success.
                spinner.setVisibility(View.VISIBLE);
                customerIdLayout.setVisibility(View.GONE);
                verifyButton.setVisibility(View.GONE);
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView toolbar_title = findViewById(R.id.action_bar_title);
                toolbar_title.setText("Validating Phone Number ... ");

                // Each verification creates a new task because an AsyncTask instance can only be
                // executed once.
                phoneValidationTask = new PhoneValidationTask(params);
                phoneValidationTask.execute((Void) null);



            }//end of else
        }//end of else
    }//end verifyPhoneNumber method


    /**
     * Parses the bundle list JSON into row maps for DataBundleAdapter and attaches the click
     * handler that checks the wallet and confirms a purchase; any parse failure is only logged,
     * leaving the list empty.
     */
    public void showDataBundles(String result) {
        DecimalFormat df;

        try {
            df = new DecimalFormat("#,###,###");
            JSONArray jsonArray = null;
            jsonArray = new JSONArray(result);
            ArrayList<HashMap<String, String>> jsonarrayList = new ArrayList<>();

            // Every element overwrites the shared fields such as packageCode and amount, so after
            // the loop they hold the values of the last bundle; the click handler reads each row's
            // own map instead.
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                packageCode = jsonObject.getString("package");
                networkName = jsonObject.getString("network");
                description = jsonObject.getString("description");
                logoUrl = jsonObject.getString("logo");
                interswitchCode = jsonObject.getString("interswitch_code");
                frequency = jsonObject.getString("frequency");
                dataVolume = jsonObject.getString("data_volume");
                amount = jsonObject.getString("amount");

                // The "package_name" key is filled from the reply's "network" value, and the
                // bundle "description" is read but not put into the row.
                map.put("package_name", networkName);
                map.put("package_code", packageCode);
                map.put("package_logo", logoUrl);
                map.put("interswitch_code", interswitchCode);
                map.put("frequency", frequency);
                map.put("data_volume", dataVolume);
                map.put("amount", amount);

                jsonarrayList.add(map);
            }//end for loop
            bundleAdapter = new DataBundleAdapter(tap2paypdtnDataActivity.this, jsonarrayList);
            bundleListView.setAdapter(bundleAdapter);
            bundleListView.setTextFilterEnabled(false);
            // After a successful validation the field has been set to customerId and disabled, so
            // phoneNumber here is the validated number the server returned, not the raw typed
            // text.
            phoneNumber=customerIdField.getText().toString();
            bundleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Object listItem = adapterView.getItemAtPosition(position);
                    final HashMap<String, String> item = (HashMap<String, String>) listItem;

                    Integer walletAmount;
                    Integer billAmount;


                    try {

                        // The balance string is parsed with US grouping, so "1,250,000" becomes
                        // 1250000; a bundle amount of "5000" is parsed as a plain integer and must
                        // contain no commas.
                        walletAmount = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
                        billAmount = Integer.parseInt(item.get("amount"));


                        // Example: a 5000 bundle with a 3,000 balance only shows this toast and no
                        // dialog; with a 1,250,000 balance the confirmation dialog opens.
                        if (billAmount > walletAmount) {
                            Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
                        }//end of if statement to compare the wallet and amount to pay

                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnDataActivity.this);

                            builder.setCancelable(true);
                            builder.setTitle("Data/Combo Buy Confirmation");
                            builder.setMessage("Are you sure you want to buy " + item.get("frequency")+" "+item.get("data_volume") + " of UGX " + item.get("amount")+ " for " + phoneNumber);

                            builder.setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The dialog is closed before the request is built so
                                            // it cannot be tapped twice while the task starts.
                                            dialog.cancel();

                                            JSONObject params = new JSONObject();

                                            try {

                                                // A new UUID per confirmation; UUID.toString gives
                                                // lowercase hex, which is what lets the lowercased
                                                // reply check in handleDataPurchaseResult find it.
                                                refId = String.valueOf(UUID.randomUUID());
                                                params.put("ref_id", refId);
                                                params.put("amount", item.get("amount"));
                                                // Strips the plus sign, so "+256772123456" is sent
                                                // as "256772123456"; a number without a plus is sent
                                                // unchanged.
                                                params.put("partyId", phoneNumber.replace("+", ""));
                                                params.put("interswitch_code", item.get("interswitch_code"));
                                                params.put("student_id", item.get("package_code"));
                                                params.put("payeeNote", item.get("package_name")+" "+item.get("frequency")+" "+item.get("data_volume"));
                                                params.put("payerMessage", "SampleWallet");
                                                // transactionRef and customerMobile come from the
                                                // validation reply and the logged-in user, so a
                                                // purchase carries the reference of the last
                                                // successful validation.
                                                params.put("transactionRef", transactionRef);
                                                params.put("customerMobile", customerMobile);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }//end try catch

                                            Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();

                                            // The list is hidden while the purchase runs;
                                            // handleDataPurchaseResult shows it again on every
                                            // branch that keeps the screen open.
                                            bundleListView.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.VISIBLE);

                                            dataPurchaseTask = new DataPurchaseTask(params);
                                            dataPurchaseTask.execute((Void) null);

                                        }//end onCLick method
                                    });
                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();

                            // getButton only returns the dialog's buttons after show() has run,
                            // which is why the colours are set after alert.show().
                            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nbutton.setBackgroundColor(Color.RED);

                            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setBackgroundColor(Color.GREEN);


                        }//end else to check the amount and wallet balance

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    if(item.get("package_code").equalsIgnoreCase("1")){

                    }

                    if(item.get("package_code").equalsIgnoreCase("2")){

                    }

                    if(item.get("package_code").equalsIgnoreCase("3")){

                    }

                }//end onclick listener
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//end showDataBundles method


    /**
     * Binds the views, reads the login name, token and intent extras, sets the initial screen
     * state (only the number input and verify button visible), then starts the merchant details
     * request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_data_modified);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Shows a no-internet dialog when needed; this is separate from the isOnline flag read
        // further down, which verifyPhoneNumber uses.
        InternetConnectionChecker connectionChecker = new InternetConnectionChecker(this);
        connectionChecker.showNoInternetDialog();
        spinner = findViewById(R.id.progressBid1);
        progressBar = findViewById(R.id.progressBid);
        bundleListView = findViewById(R.id.listViewMerchants);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        customerIdField = findViewById(R.id.editCustomerID);
        //to avoid automatic field focus in the edittext
        customerIdField.clearFocus();

        Toolbar myToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);

        actionBar = getSupportActionBar();

        //displays back button in the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        TextView toolbar_title = myToolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Read once here; nothing else in the activity updates isOnline.
        isOnline = networkChecker.isConnected();
        accountId = UserPrefs.getLoginName(this);
        // The encrypted preferences are unlocked with the login name as password, so the stored
        // token is only readable under the same login.
        securePreferences = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(accountId)
                .build();
        // apiToken falls back to an empty string when no token is stored and is passed unchanged
        // to every ApiClient call.
        apiToken = securePreferences.getString("PP_TOKEN", "");
        customerMobile=UserPrefs.getLoginName(this);



        verifyButton = findViewById(R.id.btnVerifyId);

        utilityCard = findViewById(R.id.UtilityCard);
        dataBundlesCard = findViewById(R.id.databundles2);


        billerTitle = findViewById(R.id.tvBillerTitle);
        beneficiaryLabel = findViewById(R.id.textViewbeneficiary);
        customerNameView = findViewById(R.id.tvCustomerName);
        airtimePhoneView = findViewById(R.id.tvAirtimePhoneNumber);
        profileImage = findViewById(R.id.profilepic);

        // The extras provide walletBalance, businessName and isSemiProduction; without extras all
        // three stay null.
        extras = getIntent().getExtras();
        if (extras != null) {

            walletBalance = (String) extras.get("wallet_balance");
            businessName= (String)extras.get("business_name");
            isSemiProduction= (String)extras.get("is_semi_production");

        }


        //initialize and set the custom action bar layout
        actionBar.setDisplayShowCustomEnabled(true);
        // The beneficiary card, bundle list and its label stay hidden until handlePhoneValidation
        // gets a "success" reply.
        utilityCard.setVisibility(View.GONE);
        dataBundlesCard.setVisibility(View.GONE);
        beneficiaryLabel.setVisibility(View.GONE);

        //set up the toolbar title
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("Buy Data");

        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String date = df.format(calendar.getTime());

        // The user cannot dismiss this dialog. Only MerchantDetailsTask closes it, in onCancelled
        // or after the merchant reply has been parsed or has failed to parse.
        progressDialog = new ProgressDialog(tap2paypdtnDataActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Merchant details run in parallel with user input; airtimeCashback stays null until that
        // reply is parsed.
        merchantDetailsTask = new MerchantDetailsTask();
        merchantDetailsTask.execute((Void) null);

        spinner.setVisibility(View.GONE);

        // The verify button is the only entry point into the validation, bundle and purchase
        // sequence.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                verifyPhoneNumber();

            }//end onClick method
        });

    }//end onCreate method


    //performs processes when back button on the action bar is clicked
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the toolbar up arrow is handled here; it closes this screen, and all other items go
        // to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }//end onOptionsItemSelected method


    /**
     * Posts the phone number for validation off the UI thread and then either shows the
     * beneficiary and loads bundles or restores the input for another try.
     */
    public class PhoneValidationTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        PhoneValidationTask(JSONObject params) {
            this.params = params;
        }//end constructor

        @Override
        protected String doInBackground(Void... params) {
            return requestPhoneValidation();
        }//end doInBackground method

        /**
         * Runs instead of onPostExecute when the task is cancelled; it clears the field reference
         * and hides the input controls.
         */
        protected void onCancelled() {
            phoneValidationTask = null;
            spinner.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
        }//end onCancelled method

        @Override
        protected void onPostExecute(String result) {
            handlePhoneValidation(result);
        }//end onPostExecute method

        protected String requestPhoneValidation() {
            return apiClient.post(params, "interswitch_api/validate_phonenumber/", apiToken);
        }//end requestPhoneValidation method

        /**
         * Clears the task reference first, then branches on the reply's "response" value.
         */
        protected void handlePhoneValidation(String result) {
            phoneValidationTask = null;

            String response = null;
            // Keeps the spinner showing while the reply is read; each branch below hides it again.
            spinner.setVisibility(View.VISIBLE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);

            JSONObject jsonObject = null;
            try {
                // When the reply is not JSON, jsonObject and response both stay null and the code
                // falls through to the raw-reply toast.
                jsonObject = new JSONObject(result);
                response = jsonObject.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }//end try catch


            // Only "success" and "error" have their own branches. Any other response value, or a
            // reply that is not JSON, displays the raw reply body. Both give the input back for a
            // retry.
            if ("success".equalsIgnoreCase(response)) {
                try {
                    // Missing keys inside "message" are only logged, leaving customerId,
                    // customerName or transactionRef with their earlier values, or null.
                    JSONObject responseJsonObject = jsonObject.getJSONObject("message");
                    customerId = responseJsonObject.getString("customerId");
                    customerName = responseJsonObject.getString("customerName");
                    transactionRef = responseJsonObject.getString("transactionRef");

                } catch (JSONException e) {
                    e.printStackTrace();
                }//end try catch

                // Both branches set the same wallet balance title.
                if(isSemiProduction.equalsIgnoreCase("true")){
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView toolbar_title = findViewById(R.id.action_bar_title);
                    toolbar_title.setText("Wallet Balance: UGX " + walletBalance);

                } else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView toolbar_title = findViewById(R.id.action_bar_title);
                    toolbar_title.setText("Wallet Balance: UGX " + walletBalance);

                }//end of else


                billerTitle.setText("Beneficiary Confirmed");
                // network is the label set by verifyPhoneNumber, for example "Select MTN Data
                // Bundle to buy".
                beneficiaryLabel.setText("Select "+network+" Data Bundle to buy");


                airtimePhoneView.setText(customerId);
                // A customer name containing "-----" shows the generic label "Phone Number"
                // instead of the name.
                if(customerName.contains("-----")){
                    customerNameView.setText("Phone Number");
                } else{
                    customerNameView.setVisibility(View.VISIBLE);
                    customerNameView.setText(customerName);
                }

                utilityCard.setVisibility(View.VISIBLE);
                dataBundlesCard.setVisibility(View.VISIBLE);
                beneficiaryLabel.setVisibility(View.VISIBLE);

                customerIdLayout.setVisibility(View.GONE);
                // The validated number is written back and the field is locked, so showDataBundles
                // later reads this value as the purchase phone number.
                customerIdField.setText(customerId);
                customerIdField.setEnabled(false);
                verifyButton.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);


                // The bundle request depends on network from verifyPhoneNumber, so it is only
                // started after a successful validation.
                dataBundlesTask = new DataBundlesTask();
                dataBundlesTask.execute((Void) null);


            } else {

                if ("error".equalsIgnoreCase(response)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnDataActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle("Verification Error");
                    // customerId here is whatever an earlier successful validation stored; if
                    // there was none, string concatenation prints "null".
                    builder.setMessage("Please Retry Verification of your Data phone number: " + customerId );
                    builder.setNegativeButton("OKAY",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                    spinner.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);

                } else {
                    // Shows the raw reply body, which also covers an empty or non-JSON reply.
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                    spinner.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);
                }//end else

            }//end else

        }//end handlePhoneValidation method

    }//end PhoneValidationTask class


    /**
     * Loads the merchant's cashback settings once when the screen opens and closes the blocking
     * progress dialog when done.
     */
    public class MerchantDetailsTask extends AsyncTask<Void, Void, String> {

        MerchantDetailsTask() {

        }//end constructor

        @Override
        protected String doInBackground(Void... params) {
            return fetchMerchantDetails();
        }//end doInBackground method

        /**
         * Dismisses the dialog because nothing else would close it once the task is cancelled.
         */
        protected void onCancelled() {
            merchantDetailsTask = null;
            progressDialog.dismiss();

        }//end onCancelled method

        @Override
        protected void onPostExecute(String result) {
            handleMerchantDetails(result);
        }//end onPostExecute method

        protected String fetchMerchantDetails() {
            // The merchant id is fixed in the path rather than taken from the user or the intent.
            String url = "merchant_pro/details/" + "598";
            return apiClient.get(url, apiToken);
        }//end fetchMerchantDetails method

        /**
         * Each path through the try and both catch blocks dismisses the progress dialog, so parse
         * failures still unblock the screen.
         */
        protected void handleMerchantDetails(String result) {
            merchantDetailsTask = null;

            try {
                JSONArray jsonArray = new JSONArray(result);
                ArrayList<HashMap<String, String>> jsonarrayList = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Each array element overwrites both cashback fields, so after the loop they
                    // hold the last element's values; an empty array leaves airtimeCashback null.
                    airtimeCashbackRate = jsonObject.getString("airtime_cashback_rate");
                    // String.valueOf on a boolean gives exactly "true" or "false". The purchase
                    // handlers test for "true" and treat anything else as no cashback.
                    airtimeCashback = String.valueOf(jsonObject.getBoolean("airtime_cashback"));

                    jsonarrayList.add(map);
                }//end for loop

                progressDialog.dismiss();

            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }

        }//end handleMerchantDetails method

    }//end MerchantDetailsTask class


    /**
     * Fetches the bundle list for the validated network and hands the raw reply to
     * showDataBundles.
     */
    public class DataBundlesTask extends AsyncTask<Void, Void, String> {

        DataBundlesTask() {

        }//end constructor

        @Override
        protected String doInBackground(Void... params) {
            return fetchDataBundles();
        }//end doInBackground method

        protected void onCancelled() {
            dataBundlesTask = null;
            progressBar.setVisibility(View.GONE);
        }//end onCancelled method

        @Override
        protected void onPostExecute(String result) {
            handleDataBundles(result);
        }//end onPostExecute method

        protected String fetchDataBundles() {
            // The path ends with the network label, for example "get-data-bundles/MTN"; network
            // must already be set by verifyPhoneNumber.
            return apiClient.get("get-data-bundles/"+network, apiToken);
        }//end fetchDataBundles method

        /**
         * Hides the loading bar before building the list, so it is gone even when the reply fails
         * to parse.
         */
        protected void handleDataBundles(String result) {
            dataBundlesTask = null;
            progressBar.setVisibility(View.GONE);
            showDataBundles(result);

        }//end handleDataBundles method

    }//end DataBundlesTask class


    /**
     * Posts one confirmed bundle purchase and routes the screen according to the reply text.
     */
    public class DataPurchaseTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        DataPurchaseTask(JSONObject params) {
            this.params = params;
        }//end constructor

        @Override
        protected String doInBackground(Void... params) {
            return submitDataPurchase();
        }//end doInBackground method

        protected void onCancelled() {
            airtimePurchaseTask = null;
            spinner.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);

        }//end onCancelled method

        @Override
        protected void onPostExecute(String result) {
            handleDataPurchaseResult(result);
        }//end onPostExecute method

        protected String submitDataPurchase() {
            // The params object is the one built in the confirmation dialog, carrying ref_id,
            // amount, partyId and the bundle codes.
            return apiClient.post(params, "collections_production/merchant_mobile_requests_data_v2_all/", apiToken);
        }//end submitDataPurchase method

        /**
         * Checks the reply text in order: the refId is checked first, then "success", then
         * "failed". Only success and "failed" leave the screen; every other reply shows an error
         * toast and brings the bundle list back.
         */
        protected void handleDataPurchaseResult(String result) {
            dataPurchaseTask = null;
            Intent intent;

            // Example: a reply that contains this purchase's refId and "success" goes to the
            // success path, while a reply without the refId goes to the error branch below
            // whatever else it says.
            if (result.toLowerCase().contains(refId)) {
                if (result.toLowerCase().contains("success")) {

                    String cashbackAmount = null;
                    try {
                        JSONObject jsonObject = null;
                        jsonObject = new JSONObject(result);
                        // A success reply that is not valid JSON or lacks "cash_back" leaves
                        // cashbackAmount null, which the message then prints as "null".
                        cashbackAmount = jsonObject.getString("cash_back");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // airtimeCashback is "true" or "false" once merchant details have loaded, and
                    // null if they failed to load; anything but "true" takes the second check.
                    // cashbackAmount appears only in the cashback message.
                    if ("true".equalsIgnoreCase(airtimeCashback)) {

                        // Three identical long toasts are queued one after another, so the message
                        // stays on screen for three toast durations.
                        for (int i = 0; i < 3; i++) {

                            Toasty.success(getApplicationContext(), "Data/Combo Purchase Successful; You have earned UGX " + cashbackAmount + " Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                        }

                        // These OneSignal tags record that this user bought a data bundle with
                        // cashback.
                        JSONObject param = new JSONObject();
                        try {
                            param.put("cashback_on_airtime", "1");
                            param.put("data_combo_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }//end try catch

                        OneSignal.sendTags(param);
                    }//end if airtime cashback is true

                    // Runs when cashback is off or the merchant details never loaded, since
                    // airtimeCashback is then "false" or null.
                    if (!"true".equalsIgnoreCase(airtimeCashback)) {

                        for (int i = 0; i < 3; i++) {

                            Toasty.success(getApplicationContext(), "Data/Combo Purchase Successful", Toast.LENGTH_LONG, true).show();
                        }

                        JSONObject param = new JSONObject();
                        try {
                            param.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }//end try catch
                        OneSignal.sendTags(param);
                    }//end if airtime cashback is false
                    // Success goes to the utility payments list, while a "failed" reply goes to
                    // MainActivity; both then share the extras and flags set below.
                    intent = new Intent(tap2paypdtnDataActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                } else {
                    // A matching refId without "success" but with "failed" counts as a definite
                    // failure and leaves the screen.
                    if (result.toLowerCase().contains("failed")) {
                        Toasty.error(getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();
                        intent = new Intent(tap2paypdtnDataActivity.this, MainActivity.class);
                    } else {
                        // Any other reply carrying the refId keeps the user here with the list
                        // visible so another bundle can be chosen; the return skips the shared
                        // navigation code.
                        Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                        spinner.setVisibility(View.GONE);
                        customerIdLayout.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.GONE);
                        bundleListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        return;
                    }//end else
                }//end else
                // Carries createdBy and businessName on to the next screen; businessName is the
                // value passed into this activity.
                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//clears the activities above the target from the back stack
                startActivity(intent);
                finish();

            } else {
                // Replies without the refId show the raw text as an error whether or not they
                // contain "incorrect"; the shared lines below then bring back the list.
                if (result.toLowerCase().contains("incorrect")) {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                    spinner.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                } else {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                    spinner.setVisibility(View.GONE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                }//end else
            }//end else

            // These lines run after every branch that does not return, including after finish()
            // has been called. They show the bundle list again so the purchase can be retried.
            spinner.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
            bundleListView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }//end handleDataPurchaseResult method

    }//end DataPurchaseTask


    /**
     * Mirrors DataPurchaseTask for airtime, posting to the airtime endpoint with its params field
     * and reading the reply with the same refId, "success" and "failed" checks.
     */
    public class AirtimePurchaseTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        @Override
        protected String doInBackground(Void... params) {
            return submitAirtimePurchase();
        }//end doInBackground method

        protected void onCancelled() {
            airtimePurchaseTask = null;
            spinner.setVisibility(View.GONE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);

        }//end onCancelled method

        @Override
        protected void onPostExecute(String result) {
            handleAirtimePurchaseResult(result);
        }//end onPostExecute method

        protected String submitAirtimePurchase() {
            // Sends whatever JSON is in this task's params field to the airtime collection
            // endpoint.
            return apiClient.post(params, "collections_production/merchant_mobile_requests_airtime/", apiToken);
        }//end submitAirtimePurchase method

        /**
         * Unlike the data handler, the error branches here leave the spinner visible and do not
         * show the bundle list again.
         */
        protected void handleAirtimePurchaseResult(String result) {
            airtimePurchaseTask = null;
            Intent intent;

            // The same lowercase refId match as the data handler applies, so a reply must echo the
            // purchase's refId to count as success or failure.
            if (result.toLowerCase().contains(refId)) {
                if (result.toLowerCase().contains("success")) {

                    String cashbackAmount = null;
                    try {
                        JSONObject jsonObject = null;
                        jsonObject = new JSONObject(result);
                        cashbackAmount = jsonObject.getString("cash_back");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The cashback flag read here is the one loaded by MerchantDetailsTask; null
                    // or "false" takes the plain success message.
                    if ("true".equalsIgnoreCase(airtimeCashback)) {

                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "Airtime Purchase Successful; You have earned UGX " + cashbackAmount + " Cashback on your Wallet.", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject param = new JSONObject();
                        try {
                            param.put("cashback_on_airtime", "1");
                            param.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }//end try catch

                        OneSignal.sendTags(param);
                    }//end if airtime cashback is true

                    if (!"true".equalsIgnoreCase(airtimeCashback)) {

                        for (int i = 0; i < 3; i++) {
                            Toasty.success(getApplicationContext(), "Airtime Purchase Successful", Toast.LENGTH_LONG, true).show();
                        }
                        JSONObject param = new JSONObject();
                        try {
                            param.put("airtime_buy", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }//end try catch

                        OneSignal.sendTags(param);
                    }//end if airtime cashback is false

                    // Success moves to the utility payments list with the same extras and back
                    // stack flags as a data purchase.
                    intent = new Intent(tap2paypdtnDataActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                } else {
                    if (result.toLowerCase().contains("failed")) {
                        Toasty.error(getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();
                        intent = new Intent(tap2paypdtnDataActivity.this, MainActivity.class);
                    } else {
                        // Replies that carry the refId but neither "success" nor "failed" keep
                        // this screen open with only the spinner showing.
                        Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                        spinner.setVisibility(View.VISIBLE);
                        customerIdLayout.setVisibility(View.GONE);
                        verifyButton.setVisibility(View.GONE);
                        return;
                    }//end else
                }//end else

                // Same hand-off as the data handler: createdBy and businessName go to the next
                // screen before this one closes.
                intent.putExtra("created_by", createdBy);
                intent.putExtra("business_name", businessName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//clears the activities above the target from the back stack
                startActivity(intent);
                finish();

            } else {
                if (result.toLowerCase().contains("incorrect")) {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                    spinner.setVisibility(View.VISIBLE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                } else {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

                    spinner.setVisibility(View.VISIBLE);
                    customerIdLayout.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.GONE);
                }//end else
            }//end else

            // Runs after every branch that does not return, including after finish(), and leaves
            // the spinner showing with the input and button hidden.
            spinner.setVisibility(View.VISIBLE);
            customerIdLayout.setVisibility(View.GONE);
            verifyButton.setVisibility(View.GONE);
        }//end handleAirtimePurchaseResult method

    }//end AirtimePurchaseTask

}//end tap2paypdtnDataActivity class
