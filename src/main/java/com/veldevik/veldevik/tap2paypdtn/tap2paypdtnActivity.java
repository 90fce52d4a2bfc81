/*
 * Runs a screen where a signed-in user pays a merchant from their wallet, with an extra
 * student-verification step when the merchant is a school. On creation it hides every form part,
 * shows a blocking progress dialog and starts background fetches for the wallet balance, the
 * merchant's fee settings and the merchant type. The merchant-type reply dismisses the dialog and
 * reveals either a student code field with a verify button or the payment form. A successful
 * verification fills a student card and then reveals the payment form with the reason fixed. The
 * pay button validates input against the fetched balance and fee rate, asks for confirmation, and
 * posts the payment with a fresh random reference that the reply must echo. All steps share state
 * through the activity's fields, which the AsyncTask callbacks update on the UI thread.
 */
package com.veldevik.veldevik.tap2paypdtn;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.MainActivity;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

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

public class tap2paypdtnActivity extends AppCompatActivity {
    /**
     * Shared by every background task, and each request passes the stored auth token. It is
     * recreated both in onCreate and in loadAccountDetails.
     */
    com.veldevik.veldevik.api.ApiClient apiClient;
    com.veldevik.veldevik.api.NetworkChecker networkStatus;
    /**
     * Encrypted preferences opened with the login name as password; the auth token is read from
     * them under the key PP_TOKEN.
     */
    com.pddstudio.preferences.encrypted.EncryptedPreferences preferences;

    // Views
    TextInputLayout phoneLayout;
    TextInputLayout amountLayout;
    TextInputLayout reasonLayout;
    TextInputLayout studentIdLayout;


    private TextView payFromLabel;
    private TextView phoneLabel;
    TextView studentCodeLabel;

    EditText studentIdInput;
    EditText reasonInput;
    EditText amountInput;
    EditText phoneInput;

    CardView studentCard;
    private CircleImageView profileImage;
    String imageUrl;
    TextView balanceLabel;
    String expectedIncome;
    TextView expectedLabel;
    String receivedIncome;
    TextView paidLabel;
    String balanceIncome;
    TextView studentNameLabel;
    String studentName;
    TextView studentClassLabel;
    String studentClass;
    TextView termYearLabel;
    String schoolTerm;
    String schoolYear;
    String studentImage;
    String studentCode;
    /**
     * Code as returned in the verification reply, unlike studentCode, which holds the typed code
     * until verification writes this value back into the field.
     */
    String studentCodeNumber;
    private String authToken;
    private ProgressDialog progressDialog;

    Spinner payFromSpinner;
    private WalletDetailsTask walletTask = null;
    StudentVerifyTask verifyTask;

    //Extras
    Bundle extras;
    /**
     * Launch extras. createdBy is appended to every merchant-specific endpoint path, and
     * businessName fills titles and dialog text; collectionKey is only forwarded to the payments
     * list after success.
     */
    String collectionKey;
    String createdBy;
    String businessName;
    String isSemiProduction;
    String merchantPremium;

    //variables
    String userId;
    /**
     * The login name, reused as the default payer phone number.
     */
    private String savedPhone;
    ProgressBar progressBar;
    String amount;
    /**
     * Value of the selected pay-from option, 0 or 1; null until the spinner reports a selection.
     */
    String walletChoice;
    String payeeNote;
    String phoneNumber;
    /**
     * Reference of the latest submission, which handlePaymentResponse looks for in the reply.
     */
    String refId;
    /**
     * Current balance as text from the last wallet fetch; while it is null the pay button skips
     * the balance check.
     */
    String walletBalance;
    Button payButton;
    Button verifyButton;
    ScrollView formScroll;
    TextView codeLabel;
    /**
     * Set true in onCreate and never cleared, so onRestart always reloads.
     */
    Boolean needsReload =false;
    Map<String, String> pendingParams = new HashMap<String, String>();
    ActionBar actionBar;
    /**
     * Connectivity sampled once in onCreate; nothing else in this class updates it.
     */
    Boolean isOnline = false;
    /**
     * Set true by MerchantDetailsTask for school merchants; it makes the student code required and
     * picks the screen opened after a successful payment.
     */
    private Boolean isSchoolMerchant = false;

    /**
     * Whether the confirmation quotes a fee. It is true from onCreate until a fee-settings reply
     * decides it, and whichever of the two fee tasks is handled last has the final say.
     */
    private Boolean chargeFee=false;
    /**
     * Fee rate as text, read as a fraction of the amount; null until a fee-settings reply is
     * parsed.
     */
    String premiumRate;
    PremiumDetailsTask premiumTask;
    PremiumRateTask premiumRateTask;
    MerchantDetailsTask merchantTask;
    PaymentTask paymentTask;

    /**
     * Flags from the fee-settings reply, held as the text true or false.
     */
    String merchantCharged;
    String walletCharged;
    String totalAmount;

    Calendar calendar = Calendar.getInstance();
    String isBusiness;
    String isSchool;


    Map<String, String> requestParams = new HashMap<String, String>();
    Map<String, String> responseMap = new HashMap<String, String>();

    /**
     * Both patterns are used with matches(), so the whole text must fit: ten characters starting
     * 07. The first accepts 077 or 078 and then seven digits, so 0781234567 passes and 078123456
     * fails.
     */
    Pattern mtnPhonePattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelPhonePattern = Pattern.compile("^07[0|5]\\d{7}$");
    /**
     * This hides the soft keyboard using the window of the view that currently has focus, if any.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only one option is offered, value 1 labelled Wallet. The selection listener set in onCreate
     * and submitPayment also handle value 0.
     */
    private void setupPayFromSpinner() {
        ArrayList<com.veldevik.veldevik.activities.WalletOption> walletList = new ArrayList<>();
        walletList.add(new com.veldevik.veldevik.activities.WalletOption("1", "Wallet"));

        // Create adapter
        ArrayAdapter<com.veldevik.veldevik.activities.WalletOption> adapter = new ArrayAdapter<com.veldevik.veldevik.activities.WalletOption>(this, R.layout.spinner_item_pay, walletList);

        // Set adapter to spinner
        payFromSpinner.setAdapter(adapter);
    }

    /**
     * Builds the payment request from the values the pay button captured, shows the waiting state
     * and starts PaymentTask; the reply is applied in handlePaymentResponse.
     */
    private void submitPayment() {
        JSONObject postDataParams = new JSONObject();
        try {
            // Both accepted choices send the same amount. A choice other than 0 or 1 leaves amount
            // out of the request.
            if (walletChoice.equalsIgnoreCase("0")) {
                postDataParams.put("amount", amount);
            }

            if (walletChoice.equalsIgnoreCase("1")) {
                postDataParams.put("amount", amount);
            }
            // Numbers that passed the pay button's checks start with 07, so the leading 0 becomes
            // the 256 country code: 0771234567 becomes 256771234567. A number not starting with 0
            // sends no partyId. The field itself is overwritten as well.
            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.replaceFirst("(0)", "256");
                postDataParams.put("partyId", phoneNumber);
            }

            postDataParams.put("student_id", studentCode);
            postDataParams.put("payeeNote", payeeNote);
            postDataParams.put("payerMessage", businessName);
            postDataParams.put("wallet_charge", walletChoice);

            // A new random UUID for each submission, so replies to earlier submissions cannot
            // match this one.
            refId = String.valueOf(UUID.randomUUID());

            postDataParams.put("ref_id", refId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The form stays hidden until handlePaymentResponse or onCancelled shows it again.
        es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.VISIBLE);
        formScroll.setVisibility(View.GONE);
        paymentTask = new PaymentTask(postDataParams);
        paymentTask.execute((Void) null);
    }

    /**
     * Validates the typed student code and posts it. StudentVerifyTask's handler then either
     * reveals the payment form or reports that no student was found.
     */
    private void verifyStudent() {
        studentCode = studentIdInput.getText().toString();
        // Hide keyboard
        hideKeyboard(tap2paypdtnActivity.this);


        boolean cancel = false;
        View focusView = null;

        // Student code is required
        if (TextUtils.isEmpty(studentCode)) {
            studentIdInput.setError(getString(R.string.error_field_required));
            focusView = studentIdInput;
            cancel = true;
        }


        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Uses the connectivity sampled in onCreate, so a connection lost or gained after
            // launch is not seen here.
            if (!isOnline) {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
                return;
            }

            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("student_code", studentCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Hidden until handleVerification or onCancelled restores the form.
            progressBar.setVisibility(View.VISIBLE);
            formScroll.setVisibility(View.GONE);
            verifyTask = new StudentVerifyTask(postDataParams);
            verifyTask.execute((Void) null);
        }
    }

    /**
     * Called from onRestart. It rereads the login name, reopens the encrypted preferences and
     * rebuilds the API client so later requests use the token stored now, then refetches the
     * wallet balance. Fee settings and merchant type are not fetched again.
     */
    public void loadAccountDetails() {
        userId = com.veldevik.veldevik.api.UserPrefs.getLoginName(this);

        preferences = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        authToken = preferences.getString("PP_TOKEN", "");

        apiClient = new com.veldevik.veldevik.api.ApiClient(this);

        walletTask = new WalletDetailsTask();
        walletTask.execute((Void) null);
    }

    /**
     * Takes current_balance from each element in turn, so the last element's value wins. An empty
     * array leaves the earlier balance in place, and a reply that is not a JSON array is logged
     * and ignored. The value stays as text and is parsed with US grouping at pay time.
     */
    public void parseWalletBalance(String response) {
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> row = new HashMap<>();
                JSONObject c = jsonArray.getJSONObject(i);
                walletBalance = c.getString("current_balance");
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);


        // Stops the soft keyboard from opening by itself when the window gains focus; the
        // clearFocus calls below keep fields from grabbing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set view components
        progressBar = findViewById(R.id.progressBid1);
        formScroll = findViewById(R.id.scrollViewbid);
        amountLayout = findViewById(R.id.viewAmount);
        phoneLayout = findViewById(R.id.viewNumber);
        reasonLayout = findViewById(R.id.viewReason);

        studentIdLayout = findViewById(R.id.viewStudentID);
        phoneLabel = findViewById(R.id.viewPhoneno);

        studentIdInput = findViewById(R.id.editStudentID);
        studentIdInput.clearFocus();

        payFromLabel = findViewById(R.id.tvpayfrom);
        payFromSpinner = findViewById(R.id.payfrom_spinner);
        // The spinner must be looked up before its adapter is set.
        setupPayFromSpinner();

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // Held so this method and the task handlers can swap the custom title.
        actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        networkStatus = new com.veldevik.veldevik.api.NetworkChecker(this);
        apiClient = new com.veldevik.veldevik.api.ApiClient(this);

        isOnline = networkStatus.isConnected();

        userId = com.veldevik.veldevik.api.UserPrefs.getLoginName(this);

        preferences = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        authToken = preferences.getString("PP_TOKEN", "");


        // The login name becomes the phone field's default. The pay button validates whatever the
        // field holds, even while the field is hidden for wallet choice 1.
        savedPhone = com.veldevik.veldevik.api.UserPrefs.getLoginName(this);

        payButton = findViewById(R.id.btnSave);
        verifyButton = findViewById(R.id.btnVerifyId);

        phoneInput = findViewById(R.id.editNumber);
        phoneInput.setText(savedPhone);

        amountInput = findViewById(R.id.editAmount);
        amountInput.clearFocus();
        // Places the cursor at the start of the amount field.
        amountInput.setSelection(0);
        reasonInput = findViewById(R.id.editReason);
        reasonInput.clearFocus();


        studentCard = findViewById(R.id.StudentCard);
        balanceLabel = findViewById(R.id.textViewStudentBalance);
        expectedLabel = findViewById(R.id.textViewStudentExpected);
        paidLabel = findViewById(R.id.textViewStudentPaid);
        studentNameLabel = findViewById(R.id.textViewStudentName);
        studentClassLabel = findViewById(R.id.textViewStudentClass);
        studentCodeLabel = findViewById(R.id.textViewStudentCode);
        termYearLabel = findViewById(R.id.textViewStudentTermYear);
        profileImage = findViewById(R.id.profilepic);

        needsReload = true;

        //code label
        codeLabel = findViewById(R.id.textViewCode);

        // Get extras from bundle
        extras = getIntent().getExtras();

        // Each extra is cast to String, so the launching intent must store these keys as strings.
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            businessName = (String) extras.get("business_name");
            isSemiProduction =(String) extras.get("is_semi_production");

        }

        // Each title change sets the custom view again and then looks up the title TextView,
        // because setCustomView with a layout id inflates a fresh view.
        actionBar.setDisplayShowCustomEnabled(true);

        if (isSemiProduction.equalsIgnoreCase("true")) {
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView customTitle = findViewById(R.id.action_bar_title);
            customTitle.setText("Send Payment to: \n"+businessName);
        } else {
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView customTitle = findViewById(R.id.action_bar_title);
            customTitle.setText("Send Payment to: \n"+businessName);
        }
        // Every form part starts hidden; MerchantDetailsTask decides which parts to show once the
        // merchant type is known.
        payFromLabel.setVisibility(View.GONE);
        payFromSpinner.setVisibility(View.GONE);
        verifyButton.setVisibility(View.GONE);
        studentIdLayout.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        phoneLabel.setVisibility(View.GONE);
        studentCard.setVisibility(View.GONE);

        // Placeholder title until MerchantDetailsTask sets the real one.
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView customTitle = findViewById(R.id.action_bar_title);
        customTitle.setText("Initiating ... ");

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(calendar.getTime());
        // A fee is assumed until a fee-settings reply arrives. Together with a null premiumRate,
        // this makes the pay button refuse to go on, so no payment can be confirmed before the
        // rate is known.
        chargeFee = true;

        // Non-cancelable, so the user waits at least for the merchant-type fetch.
        // MerchantDetailsTask dismisses whatever dialog progressDialog holds when its reply is
        // handled or the task is cancelled.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        //get wallet balance
        this.walletTask = new WalletDetailsTask();
        // execute queues tasks on AsyncTask's default serial executor, so the wallet, fee-rate and
        // merchant requests start one after another in this order, and each onPostExecute runs on
        // the UI thread.
        this.walletTask.execute((Void) null);

        premiumRateTask = new PremiumRateTask();
        premiumRateTask.execute((Void) null);

        // get Merchant Details
        merchantTask = new MerchantDetailsTask();
        merchantTask.execute((Void) null);


        // Set pay from spinner item listener

        payFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                com.veldevik.veldevik.activities.WalletOption selectedWallet = (com.veldevik.veldevik.activities.WalletOption) parent.getSelectedItem();
                walletChoice = selectedWallet.getValue();


                // Choice 0 shows the phone field and uses PremiumRateTask, whose fee rule ignores
                // the wallet-charged flag.
                if (walletChoice.equalsIgnoreCase("0")) {
                    phoneLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    walletChoice = "0";
                    progressDialog = new ProgressDialog(tap2paypdtnActivity.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    //premium details
                    premiumRateTask = new PremiumRateTask();
                    premiumRateTask.execute((Void) null);
                    // execute returns at once, so this dialog closes right after it opens rather
                    // than when the reply arrives.
                    progressDialog.dismiss();

                }

                // Choice 1 hides the phone field and uses PremiumDetailsTask, which also clears
                // chargeFee when veldevik_wallet_charged is true.
                if (walletChoice.equalsIgnoreCase("1")) {
                    phoneLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    walletChoice = "1";
                    progressDialog = new ProgressDialog(tap2paypdtnActivity.this);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setMessage("Connecting ...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    //premium details
                    premiumTask = new PremiumDetailsTask();
                    premiumTask.execute((Void) null);
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        // Only visible in the school flow, after MerchantDetailsTask or a failed verification.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyStudent();
            }
        });


        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs are captured at click time into fields that submitPayment reads later.
                // After a verification the student field is locked to the server's code.
                amount = amountInput.getText().toString();
                phoneNumber = phoneInput.getText().toString();
                payeeNote = reasonInput.getText().toString();
                studentCode = studentIdInput.getText().toString();

                // Hide keyboard
                hideKeyboard(tap2paypdtnActivity.this);

                 String errorMsg;
                boolean cancel = false;
                View focusView = null;

                // Amount is required and must be at least 500, in at most nine digits
                if (TextUtils.isEmpty(amount)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                } else if (!amount.matches("\\d{1,9}") || !(Integer.parseInt(amount) >= 500)) {
                    errorMsg = "Please Enter amount greater than or equal to 500";
                    es.dmoral.toasty.Toasty.warning(getApplicationContext(), errorMsg, Toast.LENGTH_LONG, true).show();
                    focusView = amountInput;
                    cancel = true;
                }

                // Phone number is required and must match a known prefix
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneInput.setError(getString(R.string.error_field_required));
                    focusView = phoneInput;
                    cancel = true;
                } else {
                    // A number passes if either pattern matches. A failure shows a warning toast
                    // and does not mark the field with an error.
                    Matcher mtnMatcher = mtnPhonePattern.matcher(phoneNumber);
                    Matcher airtelMatcher = airtelPhonePattern.matcher(phoneNumber);

                    if (!mtnMatcher.matches() && !airtelMatcher.matches()) {
                        errorMsg = "Please Enter a Valid Phone Number";
                        es.dmoral.toasty.Toasty.warning(getApplicationContext(), errorMsg, Toast.LENGTH_LONG, true).show();
                        focusView = phoneInput;
                        cancel = true;
                    }
                }
                // In the school flow the reason is prefilled and locked by handleVerification, so
                // it passes this check without user input.
                if (TextUtils.isEmpty(payeeNote)) {
                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }
                // isSchoolMerchant is set only by MerchantDetailsTask, so before that reply a
                // missing student code is not flagged.
                if (isSchoolMerchant && TextUtils.isEmpty(studentCode)) {
                    studentIdInput.setError(getString(R.string.error_field_required));
                    focusView = studentIdInput;
                    cancel = true;
                }

                // calculate fee
                if (walletChoice.equalsIgnoreCase("0") && amount.matches("\\d{1,9}") && premiumRate != null) {
                    // premiumRate is read as a fraction of the amount and the fee is rounded up to
                    // a whole shilling. At rate 0.015, 1000 gives 15 and a total of 1015, and 500
                    // gives 7.5, which rounds to 8, for a total of 508. The product is a float.
                    // Until the rate has been fetched no total is worked out.
                    Float charge = (Float.valueOf(premiumRate) * Integer.parseInt(amount));
                    Integer intCharge = (int) Math.ceil(charge);
                    totalAmount = "" + (intCharge + Integer.valueOf(amount));
                }

                if (walletChoice.equalsIgnoreCase("1") && amount.matches("\\d{1,9}") && walletBalance != null) {
                    try {
                        // The balance text is parsed with US grouping, so "1,250,000" becomes
                        // 1250000 and any fraction is dropped. An amount equal to the balance
                        // passes. If parsing fails, the exception is only logged and this check
                        // does not block payment; a balance that was never fetched skips it too.
                        Integer bal = NumberFormat.getNumberInstance(Locale.US).parse(walletBalance).intValue();
                        if (Integer.parseInt(amount)>(bal)) {
                            es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Please make sure the amount is less than your wallet balance", Toast.LENGTH_LONG).show();
                            focusView = amountInput;
                            cancel = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Each failing check overwrites focusView, so focus lands on the last invalid
                // field in the order amount, phone, reason, student code, balance.
                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {
                    // A charge needs the fetched premiumRate; without it the fee fetch did not
                    // reach the server, which is reported like no connection.
                    if (!isOnline || (chargeFee && premiumRate == null)) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    // Both branches build the same YES and Cancel dialog; they differ only in
                    // whether the message quotes a fee.
                    AlertDialog alertDialog;
                    if(chargeFee){
                        // This uses the same round-up formula as the total calculation but runs
                        // for either wallet choice, and it requires premiumRate to have been
                        // fetched, which the check above ensures.
                        int paidCharge=(int) Math.ceil( (Float.valueOf(premiumRate) * Integer.parseInt(amount)));
                        String chargeAmount=String.valueOf(paidCharge);

                        AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle("Pay Confirmation");
                        // For example, amount 2000 at rate 0.015 gives 30, so the message asks to
                        // pay UGX 2000 and states a charge of UGX 30.
                        builder.setMessage("Are you sure you want to pay UGX "+amount +" to merchant account of "+ businessName+ " \n You will be Charged UGX "+ chargeAmount+ " for this transaction");
                        builder.setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // submitPayment uses the values captured when Pay was
                                        // clicked, not the current field contents.
                                        submitPayment();
                                    }
                                });

                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        alertDialog = builder.create();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivity.this);
                        builder.setCancelable(true);
                        builder.setTitle("Pay Confirmation");
                        builder.setMessage("Are you sure you want to pay UGX "+amount +" to merchant account of "+ businessName);
                        builder.setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Same path as the fee branch: close the dialog, then
                                        // build and post the request.
                                        submitPayment();
                                    }
                                });

                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        alertDialog = builder.create();
                    }

                    alertDialog.show();

                    // getButton returns the buttons only after show() has created the dialog, so
                    // the colours can only be applied here.
                    Button negButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negButton.setBackgroundColor(Color.RED);
                    Button posButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    posButton.setBackgroundColor(Color.GREEN);

                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Because needsReload stays true, every return from the background refetches the wallet
     * balance through loadAccountDetails.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (needsReload)
            loadAccountDetails();
    }

    /**
     * Posts the student code to this merchant's school verification endpoint off the UI thread and
     * applies the reply on it.
     */
    public  class StudentVerifyTask extends AsyncTask<Void, Void, String> {
        JSONObject params;
        StudentVerifyTask(JSONObject params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchVerification();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handleVerification(returnCode);
        }

        /**
         * onPostExecute is skipped after cancellation, so the form hidden by verifyStudent is
         * restored here.
         */
        @Override
        protected void onCancelled() {
            verifyTask = null;
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
        }

        protected String fetchVerification() {
            return apiClient.post(params, "school/verify_student_id/" + createdBy, authToken);
        }

        /**
         * Applies the verification reply. Success fills the student card and shows the payment
         * form, error opens a not-found dialog, and anything else is shown raw.
         */
        protected void handleVerification(String  response) {
            verifyTask = null;
            // The form stays hidden while the reply is applied and is shown again at the end, or
            // before the early return for any other status.
            progressBar.setVisibility(View.VISIBLE);
            formScroll.setVisibility(View.GONE);
            String status=null;

            // A reply that is not a JSON object, or has no status, leaves status null and reaches
            // the final branch.
            try {
                JSONObject jsonst = new JSONObject(response);
               status = jsonst.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            // The reply is parsed again. If a key is missing, parsing stops there: fields read
            // before it keep their new values and the rest keep earlier ones.
            if ("success".equalsIgnoreCase(status)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getString("status");

                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    balanceIncome = dataJson.getString("balance_income");
                    expectedIncome = dataJson.getString("expected_income");
                    receivedIncome = dataJson.getString("received_income");
                    studentImage = dataJson.getString("student_image");
                    studentName = dataJson.getString("student_name");
                    studentClass = dataJson.getString("student_class");
                    studentCodeNumber = dataJson.getString("student_code");
                    schoolTerm = dataJson.getString("school_term");

                    // Known term keys become display text, so first_term shows as FIRST TERM; any
                    // other value is shown as received.
                    if (schoolTerm.equalsIgnoreCase("second_term")) {
                        schoolTerm = "SECOND TERM";

                    }else if (schoolTerm.equalsIgnoreCase("first_term")){
                        schoolTerm = "FIRST TERM";

                    }else if (schoolTerm.equalsIgnoreCase("third_term")){
                        schoolTerm = "THIRD TERM";
                    }

                    schoolYear = dataJson.getString("school_year");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Once a student is verified, the title switches to the school-fees wording.
                if (isSemiProduction.equalsIgnoreCase("true")) {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView customTitle = findViewById(R.id.action_bar_title);
                    customTitle.setText("Pay School Fees to: \n"+businessName);
                } else {
                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView customTitle = findViewById(R.id.action_bar_title);
                    customTitle.setText("Pay School Fees to: \n"+businessName);
                }

                // getString turns a JSON null into the text null, so that case skips the image.
                // Otherwise the returned path is appended to a fixed host and loaded with the user
                // placeholder.
                if (!studentImage.equalsIgnoreCase("null")) {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.user);
                    imageUrl = "https://payments.example" + studentImage;

                    Glide.with(tap2paypdtnActivity.this).setDefaultRequestOptions(options).load(imageUrl).into(profileImage);
                }

                // Amounts are shown as received with a UGX prefix; the name line joins name, class
                // and code with slashes.
                balanceLabel.setText("UGX " + balanceIncome);
                paidLabel.setText("UGX " + receivedIncome);
                expectedLabel.setText("UGX " + expectedIncome);
                studentNameLabel.setText(studentName + "/" + studentClass + "/" + studentCodeNumber);
                termYearLabel.setText(schoolTerm + " of " + schoolYear);
                amountLayout.setVisibility(View.VISIBLE);
                payFromLabel.setVisibility(View.VISIBLE);
                payFromSpinner.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLabel.setVisibility(View.VISIBLE);
                reasonLayout.setVisibility(View.VISIBLE);
                // The reason is fixed to School Fees and its input is disabled and hidden, so the
                // user cannot change what is sent as payeeNote.
                reasonInput.setText("School Fees");
                reasonInput.setEnabled(false);
                reasonInput.setVisibility(View.GONE);
                studentCard.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.VISIBLE);
                studentIdLayout.setVisibility(View.GONE);
                // The verified code replaces the typed one and the field is locked, so the pay
                // button sends the server's code as student_id.
                studentIdInput.setText(studentCodeNumber);
                studentIdInput.setEnabled(false);
                verifyButton.setVisibility(View.GONE);

            } else if ("error".equalsIgnoreCase(status)){
                AlertDialog.Builder builder = new AlertDialog.Builder(tap2paypdtnActivity.this);
                builder.setCancelable(true);
                builder.setTitle("Verification Results");
                builder.setMessage("We have found no student with Code: "+studentCode+" in "+businessName);
                builder.setNegativeButton("OKAY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }else {
                // An unrecognised status, or a reply that is not JSON, returns early with the raw
                // reply as the toast, after the form is shown again.
                es.dmoral.toasty.Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                formScroll.setVisibility(View.VISIBLE);
                return;
            }
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the confirmed payment to this merchant's wallet collection endpoint and routes the
     * user according to the reply text.
     */
    public  class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject params;
        PaymentTask(JSONObject params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendPayment();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handlePaymentResponse(returnCode);
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
        }

        protected String sendPayment() {
            return apiClient.post(params, "collections_wallet/merchant_requests_wallet/" + createdBy, authToken);
        }

        /**
         * Judges the reply by substring tests on its lowercased text, not by parsing JSON.
         */
        protected void handlePaymentResponse(String response) {
            paymentTask = null;

            // Both the reference and the reply are lowercased, so the match ignores case. A reply
            // that does not echo this submission's ref_id is shown raw and never counts as
            // success.
            String successString = refId;
            successString = successString.toLowerCase();
            String sent_in = "sent_in";
            String lowerResponse = response.toLowerCase();

            if (lowerResponse.contains(successString)) {

                // Success is tested before failed, so an echoing reply that contains both words
                // counts as success.
                if (lowerResponse.contains("success")) {
                    Intent intent;
                    es.dmoral.toasty.Toasty.success(getApplicationContext(), "Payment Success", Toast.LENGTH_LONG, true).show();

                    if (isSchoolMerchant) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("school_paid", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sends the school_paid tag with value 1 to OneSignal for this device's
                        // user.
                        OneSignal.sendTags(json);
                        intent = new Intent(tap2paypdtnActivity.this, schoolpaymentstap2paypdtnListActivity.class);
                        intent.putExtra("sent_in", sent_in);
                        // Clearing the task leaves the school payment list as the only screen, so
                        // Back cannot return to this form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("business_paid", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        OneSignal.sendTags(json);
                        // Other merchants go to the payments list with the merchant extras;
                        // CLEAR_TOP removes screens above an existing instance of it in the back
                        // stack.
                        intent = new Intent(tap2paypdtnActivity.this, tap2paypdtnListActivityPayments.class);
                        intent.putExtra("collection_key", collectionKey);
                        intent.putExtra("created_by", createdBy);
                        intent.putExtra("business_name", businessName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    startActivity(intent);
                    finish();
                } else if (lowerResponse.contains("failed")) {

                    // The same toast is queued three times, so it stays up for about three long
                    // durations. The wording mentions charges when chargeFee is true.
                    for (int i = 0; i < 3; i++) {
                        String errorMessage;

                        if (chargeFee) {
                            errorMessage = "Error: Insufficient Wallet Balance; Please make sure (wallet balance) is greater than (Charges + amount to be paid).";
                        } else {
                            errorMessage = "Error: Insufficient Wallet Balance; Please make sure (wallet balance) is greater than (amount to be paid).";
                        }

                        es.dmoral.toasty.Toasty.error(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, true).show();
                    }

                    // After a failure the user is sent to MainActivity with the merchant extras,
                    // and this screen closes.
                    Intent intent = new Intent(tap2paypdtnActivity.this, MainActivity.class);
                    intent.putExtra("created_by", createdBy);
                    intent.putExtra("business_name", businessName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    es.dmoral.toasty.Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                }

            } else {
                String checkResponse = "incorrect";
                if (lowerResponse.contains(checkResponse)) {
                }

                es.dmoral.toasty.Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

            }

            // Runs after every branch, including those that have already called finish.
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the merchant's fee settings for wallet choice 1. Its fee rule also takes the
     * wallet-charged flag into account.
     */
    public  class PremiumDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchPremiumDetails();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handlePremiumDetails(returnCode);
        }

        @Override
        protected void onCancelled() {
            premiumTask = null;
        }

        protected String fetchPremiumDetails() {
            return apiClient.get("merchant_pro/details/" + createdBy, authToken);
        }

        protected void handlePremiumDetails(String response) {
            premiumTask = null;

            try {
                JSONArray jsonArray = new JSONArray(response);

                ArrayList<HashMap<String, String>> rows = new ArrayList<>();

                // Each element overwrites the shared fields, so the last element's settings win.
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> row = new HashMap<>();
                    JSONObject c = jsonArray.getJSONObject(i);

                    merchantPremium = String.valueOf(c.getBoolean("merchant_premium"));
                    premiumRate = c.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(c.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(c.getBoolean("veldevik_wallet_charged"));

                    rows.add(row);
                }

                // A fee applies only when merchant_premium is true and both merchant_charged and
                // veldevik_wallet_charged are false; every other combination clears chargeFee. If
                // no element was ever parsed, merchantPremium is null here, the exception is
                // caught below, and chargeFee keeps its previous value.
                if (merchantPremium.equalsIgnoreCase("true")) {
                    if (merchantCharged.equalsIgnoreCase("true")) {
                        if (walletCharged.equalsIgnoreCase("true")) {
                            chargeFee = false;
                        } else {
                            chargeFee = false;
                        }
                    } else {
                        if (walletCharged.equalsIgnoreCase("true")) {
                            chargeFee = false;
                        } else {
                            chargeFee = true;
                        }

                    }
                } else {
                    chargeFee = false;
                }

            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same endpoint and parsing as PremiumDetailsTask but a looser fee rule. It runs at startup
     * and for wallet choice 0.
     */
    public  class PremiumRateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchPremiumRate();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handlePremiumRate(returnCode);
        }

        @Override
        protected void onCancelled() {
            premiumRateTask = null;
        }

        protected String fetchPremiumRate() {
            return apiClient.get("merchant_pro/details/" + createdBy, authToken);
        }

        /**
         * Overwrites premiumRate and the three flags, just as handlePremiumDetails does, so the
         * handler that runs last decides.
         */
        protected void handlePremiumRate(String response) {
            premiumRateTask = null;

            try {
                JSONArray jsonArray = new JSONArray(response);

                ArrayList<HashMap<String, String>> rows = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> row = new HashMap<>();
                    JSONObject c = jsonArray.getJSONObject(i);

                    merchantPremium = String.valueOf(c.getBoolean("merchant_premium"));
                    premiumRate = c.getString("merchant_premium_incoming_rate");
                    merchantCharged = String.valueOf(c.getBoolean("merchant_charged"));
                    walletCharged = String.valueOf(c.getBoolean("veldevik_wallet_charged"));

                    rows.add(row);
                }

                // A fee applies when merchant_premium is true and merchant_charged is false,
                // whatever veldevik_wallet_charged says.
                if (merchantPremium.equalsIgnoreCase("true")) {
                    if (merchantCharged.equalsIgnoreCase("true")) {
                        chargeFee = false;
                    } else {
                        chargeFee = true;
                    }
                } else {
                    chargeFee = false;
                }

            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Learns whether the merchant is a school and lays out the form to match. It is the startup
     * task that ends the waiting state.
     */
    public  class MerchantDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchMerchantDetails();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handleMerchantDetails(returnCode);
        }

        /**
         * The blocking dialog is dismissed here as well as in the handler, so a cancelled fetch
         * does not leave it on screen.
         */
        @Override
        protected void onCancelled() {
            merchantTask = null;
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }

        protected String fetchMerchantDetails() {
            return apiClient.get("merchant/details/" + createdBy, authToken);
        }

        /**
         * Reads is_business and is_school from each element, so the last element decides, then
         * shows either the student step or the payment form.
         */
        protected void handleMerchantDetails(String response) {
            merchantTask = null;

            try {
                JSONArray jsonArray = new JSONArray(response);

                ArrayList<HashMap<String, String>> rows = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> row = new HashMap<>();
                    JSONObject c = jsonArray.getJSONObject(i);

                    isBusiness = c.getString("is_business");
                    isSchool = c.getString("is_school");

                    rows.add(row);
                }
                // Only the text true, in any case, selects the school flow. It hides the payment
                // parts until a verification succeeds.
                if (isSchool.equalsIgnoreCase("true")) {
                    isSchoolMerchant = true;
                    payButton.setVisibility(View.GONE);
                    amountLayout.setVisibility(View.GONE);
                    payFromLabel.setVisibility(View.GONE);
                    payFromSpinner.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    reasonLayout.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.GONE);
                    studentCard.setVisibility(View.GONE);

                    actionBar.setCustomView(R.layout.action_bar_title_layout);
                    TextView customTitle = findViewById(R.id.action_bar_title);
                    customTitle.setText("Verify your Payment Code for: \n"+businessName);

                    studentIdLayout.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.VISIBLE);

                } else {
                    verifyButton.setVisibility(View.GONE);
                    studentIdLayout.setVisibility(View.GONE);
                    payButton.setVisibility(View.VISIBLE);
                    amountLayout.setVisibility(View.VISIBLE);
                    payFromLabel.setVisibility(View.VISIBLE);
                    payFromSpinner.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    reasonLayout.setVisibility(View.VISIBLE);
                    phoneLabel.setVisibility(View.VISIBLE);
                    studentCard.setVisibility(View.GONE);

                    if (isSemiProduction.equalsIgnoreCase("true")) {
                        actionBar.setCustomView(R.layout.action_bar_title_layout);
                        TextView customTitle = findViewById(R.id.action_bar_title);
                        customTitle.setText("Send Payment to: \n"+businessName);
                    } else {
                        actionBar.setCustomView(R.layout.action_bar_title_layout);
                        TextView customTitle = findViewById(R.id.action_bar_title);
                        customTitle.setText("Send Payment to: \n"+businessName);
                    }
                }

            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // These lines are outside the try, so the progress bar is hidden and the dialog dismissed
        // even when the reply cannot be parsed. In that case the form parts stay hidden and the
        // title still reads Initiating.
        progressBar.setVisibility(View.GONE);
        formScroll.setVisibility(View.VISIBLE);
        progressDialog.dismiss();
        }
    }

    /**
     * Fetches the user's wallet details. It is started in onCreate and again from
     * loadAccountDetails.
     */
    public  class WalletDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetchWalletDetails();
        }

        @Override
        protected void onPostExecute(final String returnCode) {
            handleWalletDetails(returnCode);
        }

        @Override
        protected void onCancelled() {
            walletTask = null;

        }

        protected String fetchWalletDetails() {
            return apiClient.get("user/wallet_details/", authToken);
        }

        /**
         * Clears the task field and passes the raw reply to parseWalletBalance, which updates
         * walletBalance.
         */
        protected void handleWalletDetails(String response) {
            walletTask = null;
            parseWalletBalance(response);
        }
    }




}
