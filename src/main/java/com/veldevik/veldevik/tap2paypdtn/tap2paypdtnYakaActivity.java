/*
 * Runs a two-step unit purchase screen: the user enters a customer number and an amount, which are
 * checked locally and posted for validation, and a good reply fills a confirmation card and
 * switches the form into purchase mode. The save step checks the inputs again, compares the
 * validated amount plus charge with the wallet balance passed in at launch, and asks for
 * confirmation before posting the payment. Both network calls run in AsyncTasks that post JSON
 * with the stored token and return the reply string on the UI thread. Validation sets the charge,
 * amount, transactionRef, customerName and yakaNumber fields that the payment step reads, and the
 * save button stays hidden until validation succeeds.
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

import es.dmoral.toasty.Toasty;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class tap2paypdtnYakaActivity extends AppCompatActivity {

    // UI references.
    EditText  phoneInput ;
    /**
     * Once validation succeeds, this input is filled with the returned number and disabled, and
     * the save step reads it back as the partyId.
     */
    EditText  customerIdInput;
    /**
     * Each task reference is set when its task starts and cleared in that task's onPostExecute or
     * onCancelled.
     */
    ValidationTask validationTask;
    PaymentTask paymentTask;

    ApiClient apiClient;
    NetworkChecker networkChecker;
    EncryptedPreferences prefs;

    /**
     * Most of these strings are filled by validation or by the save click and read later by
     * submitPayment and the dialogs, so they depend on the order of the user's actions.
     */
    String businessName, payerPhone, payeeNote, amountEntered, walletBalance,
            amount, amountWithCents, customerId, transactionRef, userKey, surchargeWithCents, refId, customerName;
    /**
     * authToken comes from encrypted preferences in onCreate and is sent with both posts;
     * customerMobile is the login name, also used to prefill the payer phone.
     */
    private String authToken, customerMobile;
    Bundle intentExtras;
    /**
     * Read once in onCreate and not refreshed, so both send paths see connectivity as it was when
     * the screen opened.
     */
    Boolean connected = false;

    String semiProduction, charge, paymentItem, balanceNarration;
    /**
     * Whole-shilling total of the validated charge and amount; it is compared with the wallet
     * balance and sent as the payment amount.
     */
    Integer totalAmount;
    Map<String, String> params = new HashMap<>();

    CardView utilityCard;
    TextView customerNameText, referenceText, outstandingBalanceText, amountText, chargeText;

    TextInputLayout amountLayout, numberLayout, customerIdLayout, reasonLayout;

    Button saveButton, verifyButton;
    EditText amountInput, reasonInput;
    private TextView phoneText;
    TextView billerTitle;

    ProgressBar progressBar;
    ScrollView scrollView;
    String rate, yakaNumber;
    private Boolean hasRate = false;
    /**
     * This copies hasRate's value once, when the object is built; after that it is a separate
     * field.
     */
    private Boolean rateApplies = hasRate;



    private CircleImageView profilePic;

    Calendar calendar = Calendar.getInstance();

    ActionBar actionBar;
    String createdBy;

    Map<String, String> cache = new HashMap<>();
    Map<String, String> requestCache = new HashMap<>();

    Boolean valid = false;

    /**
     * Each pattern must match the whole input: ten characters that start with 07 and have a set
     * third character. The save check accepts a phone only if it matches one of the first two
     * patterns.
     */
    Pattern mtnPhonePattern= Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelPhonePattern= Pattern.compile("^07[0|5]\\d{7}$");
    Pattern phonePattern079= Pattern.compile("^07[9]\\d{7}$");
    Pattern phonePattern071= Pattern.compile("^07[1]\\d{7}$");

    public tap2paypdtnYakaActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is shared, so onCreate hides the parts this screen does not use and retitles
        // the action bar.
        setContentView(R.layout.activity_requesttopay_utilities_umeme);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The connection dialog is only shown here; whether sends are allowed is decided by the
        // connected field below.
        new InternetConnectionChecker(this).showNoInternetDialog();

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        numberLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);
        customerIdLayout = findViewById(R.id.viewCustomerID);
        phoneText = findViewById(R.id.viewPhoneno);
        customerIdInput = findViewById(R.id.editCustomerID);
        customerIdInput.clearFocus();

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        TextView toolBarTextView = toolbar.findViewById(R.id.toolbar_title);

        networkChecker= new NetworkChecker(this);
        apiClient = new ApiClient(this);

        connected = networkChecker.isConnected();


        //  Pull Login Details

        userKey = UserPrefs.getLoginName(this);

        // The login name is the encryption password, so the token saved under PP_TOKEN can only be
        // read back under the same login; if the key is absent, the token is an empty string.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(userKey).build();
        authToken = prefs.getString("PP_TOKEN", "");
        customerMobile = UserPrefs.getLoginName(this);


        // Buttons

        saveButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);


        // Inputs

        phoneInput = findViewById(R.id.editNumber);
        // The phone layout is hidden further down, so the save check normally validates this
        // prefilled login name as the payer phone.
        phoneInput.setText(customerMobile);

        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();



        utilityCard = findViewById(R.id.UtilityCard);

        billerTitle = findViewById(R.id.tvBillerTitle);
        customerNameText = findViewById(R.id.tvCustomerName);
        referenceText = findViewById(R.id.tvAirtimePhoneNumber);

        chargeText = findViewById(R.id.yakaCharge);
        amountText = findViewById(R.id.yakaAmount);

        outstandingBalanceText = findViewById(R.id.tvOutstandingBal);
        profilePic = findViewById(R.id.profilepic);

        // Later code parses wallet_balance and calls equalsIgnoreCase on is_semi_production, so
        // callers must supply both extras; without them the fields stay null.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {

            walletBalance = (String) intentExtras.get("wallet_balance");
            businessName = (String) intentExtras.get("business_name");
            semiProduction = (String) intentExtras.get("is_semi_production");

        }




        actionBar.setDisplayShowCustomEnabled(true);







        // Initial state: only the customer number, the amount and the verify button are shown, and
        // the card and save button appear after a successful validation.
        saveButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.VISIBLE);
        numberLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);

        phoneText.setVisibility(View.GONE);

        utilityCard.setVisibility(View.GONE);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView title = findViewById(R.id.action_bar_title);

        title.setText("Buy UMEME Yaka Units");

        customerIdLayout.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String submitDate = df.format(c.getTime());
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Verification has to succeed before save is visible, because the save path reads
                // charge and amount, which only the validation reply sets.
                validateAndVerify();


            }

        });


        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // These are read again at save time. After validation the amount layout is hidden,
                // so this is the amount that was validated, and the reason has been set to a fixed
                // text.
                amountEntered = amountInput.getText().toString();
                payerPhone = phoneInput.getText().toString();
                payeeNote = reasonInput.getText().toString();
                customerId= customerIdInput.getText().toString();

                boolean cancel = false;

                View focusView = null;



                // Check for a valid amount

                if (TextUtils.isEmpty(amountEntered)) {

                    amountInput.setError(getString(R.string.error_field_required));

                    focusView = amountInput;

                    cancel = true;

                }else if (Integer.parseInt(amountEntered) < 5000){
                    Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 5000", Toast.LENGTH_LONG, true).show();
                    focusView = amountInput;
                    cancel = true;
                }


                if (TextUtils.isEmpty(payerPhone)) {

                    phoneInput.setError(getString(R.string.error_field_required));

                    focusView = phoneInput;

                    cancel = true;

                } else {

                    Matcher mtnMatcher = mtnPhonePattern.matcher(payerPhone);
                    Matcher airtelMatcher = airtelPhonePattern.matcher(payerPhone);

                    if (!mtnMatcher.matches() && !airtelMatcher.matches() ) {

                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number to pay from; We support only MTN and Airtel mobile money", Toast.LENGTH_LONG, true).show();

                        focusView = phoneInput;

                        cancel = true;

                    }

                }

                if (TextUtils.isEmpty(payeeNote)) {

                    reasonInput.setError(getString(R.string.error_field_required));

                    focusView = reasonInput;

                    cancel = true;

                }

                try{
                    // Both operands are whole shillings set by ValidationTask. For example, charge
                    // "1500" plus amount "50000" gives 51500, which is then compared with the
                    // wallet balance.
                    totalAmount  = Integer.parseInt(charge) + (Integer.parseInt(amount)) ;





                    // The US number format reads grouping commas and intValue drops any fraction,
                    // so "52,000.75" becomes 52000 and a total of 51500 passes the check. A
                    // ParseException is only printed and leaves cancel as it was.
                    Integer walletBalanceInt = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
                    if(totalAmount > walletBalanceInt){
                        focusView = amountInput;

                        cancel = true;



                        Toasty.normal(getApplicationContext(), "Please make sure your wallet balance is greater than UGX " + totalAmount, Toast.LENGTH_LONG).show();
                    }

                }catch (ParseException ex){


                    ex.printStackTrace();
                }

                // Each branch that sets cancel also sets focusView, so focusView is non-null here
                // and the last failing field gets focus.
                if (cancel) {

                    focusView.requestFocus();
                } else {

                    if (connected) {

                       // Both branches build the same confirmation dialog; only a YES press leads
                       // on to submitPayment.
                       if(rateApplies){

                           float floatRate = Float.valueOf( rate);
                           String yakaCharge =  String.valueOf((int)( Math.ceil( floatRate * Integer.parseInt(amountEntered))));


                           AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnYakaActivity.this);

                           builder.setCancelable(true);

                           builder.setTitle("Token Buy Confirmation");



                           // The message shows the amount the user typed and the validated charge,
                           // so the user sees the customer name and fee before paying.
                           builder.setMessage("Are you sure you want to Buy UMEME Yaaka Units of UGX " + amountEntered + " for " + yakaNumber + " (" + customerName + ") " + "\n You will be Charged UGX " + charge + " for this transaction");

                           builder.setPositiveButton("YES",

                                   new DialogInterface.OnClickListener() {

                                       public void onClick(DialogInterface dialog, int id) {

                                           dialog.cancel();

                                           submitPayment();

                                       }

                                   });

                           builder.setNegativeButton("Cancel",

                                   new DialogInterface.OnClickListener() {

                                       public void onClick(DialogInterface dialog, int id) {

                                           dialog.cancel();

                                       }

                                   });

                           AlertDialog alertDialog = builder.create();


                           alertDialog.show();

                           // The buttons are colored after show(), once the dialog has built its
                           // button views.
                           alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                           alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);



                       }else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnYakaActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle("Token Buy Confirmation");
                            builder.setMessage("Are you sure you want to Buy UMEME Yaaka Units of UGX " + amountEntered + " for " + yakaNumber + " (" + customerName + ") " + "\n You will be Charged UGX " + charge + " for this transaction");
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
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

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
                        }
                    } else {

                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                }

            }

        });


    }


    @Override

    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            // The up arrow closes this screen without keeping any form state.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the payment request from fields set by validation and the save click, then starts
     * PaymentTask with the form hidden behind the progress bar.
     */
    private void submitPayment(){

        JSONObject jsonObject  = new JSONObject();

        try {
            // The total is worked out again from charge and amount, so the posted amount always
            // includes the charge. For example, 1500 plus 50000 is sent as "51500".
            totalAmount  = Integer.parseInt(charge) + (Integer.parseInt(amount)) ;
            jsonObject.put("amount", String.valueOf(totalAmount));
            // customerId here is the disabled input's text, which validation set to the returned
            // number; any plus sign is removed before sending.
            jsonObject.put("partyId", customerId.replace("+",""));

            jsonObject.put("payeeNote", payeeNote);
            jsonObject.put("payerMessage", "Acme Wallet");
            jsonObject.put("customerMobile", customerMobile);

            jsonObject.put("transactionRef", transactionRef);
            jsonObject.put("customerName", customerName);
            // A fresh random ref_id is made for each submission and kept in refId, so PaymentTask
            // can tell whether the reply belongs to this request.
            refId =  String.valueOf( UUID.randomUUID() );
            jsonObject.put("ref_id", refId);


        } catch (JSONException e) {
            // If a put fails, the task still sends whatever keys were added before the failure.
            e.printStackTrace();
        }

        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.VISIBLE);

        scrollView.setVisibility(View.GONE);

        paymentTask = new PaymentTask(jsonObject);

        paymentTask.execute((Void) null);
    }

    /**
     * Checks the number and amount on the device and, if both pass, posts them for validation;
     * only a later success reply unlocks the save step.
     */
    private void validateAndVerify() {

        // Store values at the time of the verification attempt.

        customerId = customerIdInput.getText().toString();
        amountEntered = amountInput.getText().toString();


        boolean cancel = false;

        View focusView = null;





        // Check for a Yaka number
        if (TextUtils.isEmpty(customerId)) {
            // Every failed check sets both focusView and cancel, so the last field that failed
            // gets focus.
            customerIdInput.setError(getString(R.string.error_field_required));
            focusView = customerIdInput;
            cancel = true;
        } // Check for a valid amount

        if (TextUtils.isEmpty(amountEntered)) {

            amountInput.setError(getString(R.string.error_field_required));

            focusView = amountInput;

            cancel = true;

        }else if (!amountEntered.matches("\\d{1,9}") || Integer.parseInt(amountEntered) < 5000){
            Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 5000", Toast.LENGTH_LONG, true).show();
            focusView = amountInput;
            cancel = true;
        }



        try{


            // This compares only the amount typed, without any charge, because the charge is not
            // known until the validation reply arrives; the save step checks the total including
            // the charge.
            Integer walletBalanceInt = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
            // The digits check guards parseInt, because an empty or unreadable amount was already
            // flagged above but still reaches this line.
            if(amountEntered.matches("\\d{1,9}") && Integer.parseInt(amountEntered) > walletBalanceInt){
                focusView = amountInput;

                cancel = true;



                Toasty.normal(getApplicationContext(), "Please make sure the amount to buy is less or equal to your wallet balance", Toast.LENGTH_LONG).show();
            }

        }catch (ParseException ex){


            ex.printStackTrace();
        }
        if (cancel) {
            // There was an error; focus the form field with an error.

            focusView.requestFocus();

        } else {

            // The request carries only the number and the raw amount; the reply gives back the
            // amounts in cents along with the charge and the transactionRef.
            if (connected) {

                JSONObject jsonObject  = new JSONObject();
                try {


                    jsonObject.put("yaka_number", customerId);
                    jsonObject.put("amount", amountEntered);

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);

                // The title is replaced while the request is in flight; the success branch of
                // ValidationTask sets it to the wallet balance.
                actionBar.setCustomView(R.layout.action_bar_title_layout);
                TextView title = findViewById(R.id.action_bar_title);

                title.setText("Validating Yaka Number ... ");

                validationTask = new ValidationTask(jsonObject);
                validationTask.execute((Void) null);

            } else {

                apiClient.showAlert("Internet Connection", "Internet is Required!");

            }


        }


    }



    /**
     * Posts the validation request off the UI thread. onPostExecute fills the shared purchase
     * fields and moves the screen into confirmation mode on a success reply, shows a retry dialog
     * on an error reply, and shows the raw reply for anything else.
     */
    public class ValidationTask extends AsyncTask<Void, Void, String> {


        JSONObject jsonObject;

        ValidationTask(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override

        protected String doInBackground(Void... params) {

            // A relative path; ApiClient.post is given the path, the JSON body and the token, and
            // its string result is passed to onPostExecute.
            String url = "interswitch_api/validate_yaka_v3/";


            return apiClient.post(jsonObject, url, authToken);

        }

        @Override

        protected void onCancelled() {

            // Clearing the reference and bringing back the form leaves the user able to verify
            // again.
            validationTask = null;

            progressBar.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);

        }



        @Override

        protected void onPostExecute(final String success) {

            validationTask = null;

            // The progress bar stays up while the reply is read; every branch below hides it
            // again, either at the end of the method or just before the early return.
            progressBar.setVisibility(View.VISIBLE);

            scrollView.setVisibility(View.GONE);

            JSONObject response = null;

            String responseText = null;

            try {
                response = new JSONObject(success);
                // If the reply is not JSON or has no "response" key, responseText stays null, and
                // both string checks below are false, so the raw reply is shown as an error.
                responseText = response.getString("response");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("success".equalsIgnoreCase(responseText)){

                try {


                    // A missing key stops reading at that point, so fields after it keep their
                    // earlier values.
                    JSONObject  messageDetails  = response.getJSONObject("message");

                    paymentItem = messageDetails.getString("paymentItem");

                    yakaNumber = messageDetails.getString("customerId");
                    customerName = messageDetails.getString("customerName");
                    balanceNarration = messageDetails.getString("balanceNarration");

                    transactionRef = messageDetails.getString("transactionRef");

                    // The surcharge comes in cents and is divided down to whole shillings. For
                    // example, 150000 becomes "1500", and anything under 100 cents becomes "0".
                    surchargeWithCents =  String.valueOf( messageDetails.getInt("surcharge"));

                    // Amounts come in cents; drop the last two digits
                    charge = String.valueOf(Integer.parseInt(surchargeWithCents) / 100);

                    // The same cents-to-shillings step as the charge: for example, 5000000 becomes
                    // "50000", and this is the amount shown on the card and added to the charge.
                    amountWithCents = String.valueOf( messageDetails.getInt("amount"));

                    amount = String.valueOf(Integer.parseInt(amountWithCents) / 100);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both branches set the title to the wallet balance passed in at launch.
                if (semiProduction.equalsIgnoreCase("true")){
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView title = findViewById(R.id.action_bar_title);



                    title.setText("Wallet Balance: UGX " + walletBalance);

                }else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView title = findViewById(R.id.action_bar_title);
                    title.setText("Wallet Balance: UGX " + walletBalance);

                }


                billerTitle.setText(paymentItem + " for");

                referenceText.setText("REF: " + yakaNumber);
                chargeText.setText("CHARGE: UGX " + charge);
                amountText.setText("AMOUNT: UGX " + amount);

                outstandingBalanceText.setText(balanceNarration);


                // A name containing "-----" is treated as no real name, and a fixed label is shown
                // instead.
                if (customerName.contains("-----")) {

                    customerNameText.setText("Yaka Number");

                } else {
                    customerNameText.setVisibility(View.VISIBLE);
                    customerNameText.setText(customerName);

                }

                // Switches to confirmation mode. Hiding the amount keeps the validated value for
                // save, the fixed reason lets save's empty-note check pass, and locking the number
                // keeps the paid party equal to the validated one.
                amountLayout.setVisibility(View.GONE);
                reasonInput.setText("UMEME Prepaid Yaaka");
                reasonInput.setEnabled(false);
                reasonInput.setVisibility(View.GONE);

                utilityCard.setVisibility(View.VISIBLE);

                saveButton.setVisibility(View.VISIBLE);


                customerIdLayout.setVisibility(View.GONE);
                customerIdInput.setText(yakaNumber);
                customerIdInput.setEnabled(false);

                verifyButton.setVisibility(View.GONE);

            }else if ( "error".equalsIgnoreCase(responseText)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(tap2paypdtnYakaActivity.this);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setTitle("Verification Error");
                // The dialog shows the number the user entered, because no validated number was
                // returned.
                alertDialogBuilder.setMessage("Please Retry Verification of your Yaka number: " + customerId);
                alertDialogBuilder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();

            }else {
                // Unknown replies are shown as they came and the form is brought back; the return
                // skips the shared restore lines below.
                Toasty.error(getApplicationContext(), success, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                return;
            }

            progressBar.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Posts the payment built by submitPayment. The reply is matched to this submission by its
     * refId, then read for success or failure words to decide which screen comes next.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject jsonObject;
        PaymentTask(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override

        protected String doInBackground(Void... params) {

            // This task posts to a different path from ValidationTask, with the same token.
            String url =  "collections_production/merchant_mobile_requests_yaka_v2_all/";


            return apiClient.post(jsonObject, url, authToken);

        }

        @Override

        protected void onCancelled() {

            // A cancelled payment brings the form back, so the user can press save again.
            paymentTask = null;

            progressBar.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);

        }


        @Override

        protected void onPostExecute(final String success) {

            paymentTask = null;

            // The reply has to contain this submission's ref_id; UUID strings are lowercase, so
            // lowercasing the reply still finds it. Replies without the ref_id are shown as errors
            // and the user stays on the screen.
            if (success.toLowerCase().contains(refId)) {




                // Success is checked before failure, so a reply that contains both words counts as
                // a success.
                if (success.toLowerCase().contains("success")) {

                    // Three long toasts are queued one after another, so the message stays on
                    // screen three times as long.
                    for (int i = 0; i < 3; i ++){
                        Toasty.success(getApplicationContext(), "Yaka Units Purchased Successfully", Toast.LENGTH_LONG, true).show();
                    }


                    JSONObject extra = new JSONObject();

                    try {
                        extra.put("yaka_buy", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Tags the push-notification user with yaka_buy=1 once a purchase succeeds.
                    OneSignal.sendTags(extra);
                    Intent intent = new Intent(tap2paypdtnYakaActivity.this, tap2paypdtnListActivityUtilityPayments.class);

                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);

                    // CLEAR_TOP together with finish() closes this screen on the way to the
                    // payments list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();




                } else if (success.toLowerCase().contains("failed")) {
                    // On failure the user is sent back to MainActivity instead of the payments
                    // list.
                    Toasty.error(getApplicationContext(), "Error: Please try again later", Toast.LENGTH_LONG, true).show();




                    Intent intent = new Intent(tap2paypdtnYakaActivity.this, MainActivity.class);

                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();


                }else  {

                    // A matched reply with neither word is shown as it came, and the form is
                    // brought back below.
                    Toasty.error(getApplicationContext(), success, Toast.LENGTH_LONG, true).show();

                }

            }else {

                Toasty.error(getApplicationContext(), success, Toast.LENGTH_LONG, true).show();

            }

            // Brings back the form in the cases that stay on this screen; after the paths that
            // call finish(), the screen is closing anyway.
            progressBar.setVisibility(View.GONE);

            scrollView.setVisibility(View.VISIBLE);
        }


    }





}
