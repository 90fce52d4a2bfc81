/*
 * Lets a signed-in user donate from their wallet to a collection named in the launching intent.
 * onCreate reads the intent extras and the stored token, then fills the pay-from spinner with a
 * single wallet option. It shows a blocking progress dialog while WalletDetailsTask fetches the
 * balance, and it wires the submit button. A tap checks amount, phone, reason and, for wallet
 * payments, the balance, then asks for confirmation. On YES, submitDonation builds the JSON body,
 * and DonateTask posts it and checks that the reply echoes the generated ref id and reports
 * success. On success it tags the user in OneSignal and returns to the list screen. The spinner
 * listener sets walletCharge, the wallet task sets balance, and submitDonation sets refId; the
 * click handler and DonateTask then read these fields.
 */
package com.veldevik.veldevik.tap2donatepdtn;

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

import com.google.android.material.textfield.TextInputLayout;
import com.onesignal.OneSignal;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.WalletOption;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;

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

import es.dmoral.toasty.Toasty;

public class tap2donatepdtnActivity extends AppCompatActivity {


    private String token;
    private String userPhone;
    /**
     * Balance text from the last wallet-details response; it stays null until a response parses.
     */
    String balance;
    private ProgressDialog progressDialog;

    String amount, phone, reason;
    /**
     * "0" or "1", set from the selected spinner option. populatePayFrom offers only "1" (Wallet).
     */
    String walletCharge;
    private TextView payFromLabel;

    EditText amountInput;
    ProgressBar progressBar;
    ScrollView scrollView;

    Button submitButton;

    EditText phoneInput, reasonInput;
    String doneeTitle, collectionKey, createdBy, callbackHost,isSemiProduction;
    Bundle extras;
    Spinner payFromSpinner;
    TextView codeView;
    Boolean connected;
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    DonateTask donateTask;
    ApiClient apiClient;
    NetworkChecker connectivity;
    String loginName;
    Map<String, String> pendingParams = new HashMap<String, String>();
    Calendar calendar = Calendar.getInstance();
    Map<String, String> requestParams = new HashMap<String, String>(), responseParams = new HashMap<String, String>();
    /**
     * Random UUID generated per submission; the server reply must contain it before the donation
     * counts as done.
     */
    String refId;

    private WalletDetailsTask walletTask = null;
    /**
     * onRestart reloads the wallet only when this is true.
     */
    Boolean resumeReload = false;
    private Boolean isLoaded = false;

    TextInputLayout phoneLayout;

    // Accepted mobile number formats
    Pattern primaryPhonePattern = Pattern.compile("^07[7-8]\\d{7}$"), secondaryPhonePattern = Pattern.compile("^07[0|5]\\d{7}$");

    /**
     * Hides the soft keyboard using the focused view's window token, or a freshly created view's
     * token when nothing has focus.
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

    /**
     * Fills the spinner with one option whose value is "1", which is the wallet charge mode.
     */
    private void populatePayFrom() {

        WalletOption walletOption = new WalletOption("1", "Wallet");

        List<WalletOption> list = new ArrayList<WalletOption>();
        list.add(walletOption);


        ArrayAdapter<WalletOption> dataAdapter = new ArrayAdapter<WalletOption>(this, R.layout.spinner_item_pay, list);

        payFromSpinner.setAdapter(dataAdapter);
    }

    /**
     * Builds the donation body and starts DonateTask. JSON errors are only printed, so the task
     * still runs with whatever fields were added.
     */
    private void submitDonation() {
        JSONObject data = new JSONObject();




        try {
            if (walletCharge.equalsIgnoreCase("0")) {
                data.put("amount", amount);
            }
            if (walletCharge.equalsIgnoreCase("1")) {
                data.put("amount", amount);
            }
            // partyId is sent only for a number with a leading 0, which is converted to 256 form.
            // For example, "0772123456" becomes "256772123456", and the phone field keeps the
            // converted value.
            if(phone.startsWith("0")){
                phone = phone.replaceFirst("(0)","256");
                data.put("partyId", phone);
            }

            data.put("payeeNote", reason);
            data.put("payerMessage", doneeTitle);
            data.put("wallet_charge", walletCharge);
            data.put("student_id", "");

            // ref id

            refId = String.valueOf(UUID.randomUUID());

            // A fresh ref id for each call, so onPostExecute matches the reply to this submission
            // only.
            data.put("ref_id", refId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toasty.normal(getApplicationContext(), "Please wait ...", Toast.LENGTH_LONG).show();

        // The form stays hidden behind the progress bar until DonateTask finishes or is cancelled.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        donateTask = new DonateTask(data);
        donateTask.execute((Void) null);

    }

    /**
     * Re-reads the login name, the encrypted preferences and the token, and then fetches the
     * wallet details again. This mirrors the setup in onCreate.
     */
    public void loadWallet() {

        loginName = UserPrefs.getLoginName(this);
        // The encrypted preferences use the login name as their password; the API token is stored
        // under PP_TOKEN and defaults to "".
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = prefs.getString("PP_TOKEN", "");
        apiClient = new ApiClient(this);

        walletTask =  new WalletDetailsTask();
        walletTask.execute((Void) null);

    }

    /**
     * Expects a JSON array. Each element's current_balance overwrites balance, so the last element
     * wins, and an empty array leaves balance unchanged. Parse errors are only printed;
     * onPostExecute dismisses the dialog either way.
     */
    public void parseWalletDetails(String result) {

        DecimalFormat formatter = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonarray = new JSONArray(result);
            ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < jsonarray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                balance = jsonobject.getString("current_balance");
              }


            progressDialog.dismiss();

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttodonate);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progressBid1);
        scrollView = (ScrollView) findViewById(R.id.scrollViewbid);

        payFromLabel = (TextView) findViewById(R.id.tvpayfrom);
        payFromSpinner = (Spinner) findViewById(R.id.payfrom_spinner);

        populatePayFrom();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        TextView mTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);

        connectivity = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        connected = connectivity.isConnected();

        loginName = UserPrefs.getLoginName(this);
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = prefs.getString("PP_TOKEN", "");
        // The login name prefills the phone input as the default payer number.
        userPhone = UserPrefs.getLoginName(this);
        submitButton = (Button) findViewById(R.id.btnSave);

        phoneInput = (EditText) findViewById(R.id.editNumber);
        phoneInput.setText(userPhone);
        phoneLayout = (TextInputLayout)findViewById(R.id.donate_number);
        amountInput = (EditText) findViewById(R.id.editAmount);
        amountInput.clearFocus();
        amountInput.setSelection(0);

        reasonInput = (EditText) findViewById(R.id.editReason);
        reasonInput.clearFocus();

        codeView = (TextView) findViewById(R.id.textViewCode);

        extras = getIntent().getExtras();

        // Every extra is cast to String, so the launching intent must put these values as strings.
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");
            doneeTitle = (String) extras.get("donee_title");
            isSemiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);

        if(isSemiProduction.equalsIgnoreCase("true")){
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView textviewTitle = (TextView) findViewById(R.id.action_bar_title);
        textviewTitle.setText("Send Donation to: \n"+doneeTitle);}
        else {
            actionBar.setCustomView(R.layout.action_bar_title_layout);
            TextView textviewTitle = (TextView) findViewById(R.id.action_bar_title);
            textviewTitle.setText("Send Donation to: \n"+doneeTitle);
        }
        // The reason field is prefilled, so the required-reason check passes unless the user
        // clears it.
        reasonInput.setText("Donation to " + doneeTitle);

        Calendar currentD = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = format1.format(currentD.getTime());

        // Detect first load


        isLoaded = true;

        // The dialog cannot be cancelled by the user. It closes only when WalletDetailsTask
        // finishes or is cancelled.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Connecting ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        walletTask =  new WalletDetailsTask();
        walletTask.execute((Void) null);


        payFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                WalletOption charge = (WalletOption) parent.getSelectedItem();

                // The option value decides the mode: "0" shows the phone field, and "1" hides it.
                walletCharge = charge.getValue();


                if (walletCharge.equalsIgnoreCase("0")) {
                    phoneLayout.setVisibility(View.VISIBLE);
                    walletCharge = "0";
                }
                if (walletCharge.equalsIgnoreCase("1")) {
                    phoneLayout.setVisibility(View.GONE);
                    walletCharge = "1";

                }


            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Inputs are read when the button is tapped, and submitDonation uses these same
                // fields later.
                amount = amountInput.getText().toString();
                phone = phoneInput.getText().toString();
                reason = reasonInput.getText().toString();

                hideKeyboard(tap2donatepdtnActivity.this);

                // Each failed check sets cancel and overwrites focusView, so the last failing
                // field in check order gets focus. focusView is always non-null when cancel is
                // true.
                boolean cancel = false;
                View focusView = null;

                // Amounts under 500 are rejected, and so is text that is not a whole number
                // within int range.
                if (TextUtils.isEmpty(amount)) {
                    amountInput.setError(getString(R.string.error_field_required));
                    focusView = amountInput;
                    cancel = true;
                } else {
                    int amountValue;
                    try {
                        amountValue =Integer.parseInt(amount);
                    } catch (NumberFormatException e) {
                        amountValue = 0;
                    }
                    if(amountValue < 500) {
                        Toasty.warning(getApplicationContext(), "Please Enter amount greater than or equal to 500",
                                Toast.LENGTH_LONG, true).show();
                        focusView = amountInput;
                        cancel = true;
                    }
                }

                // The phone is validated whatever the mode. In wallet mode the field is hidden, so
                // the prefilled login name is what gets checked.
                if (TextUtils.isEmpty(phone)) {
                    phoneInput.setError(getString(R.string.error_field_required));
                    focusView = phoneInput;
                    cancel = true;
                } else {

                    Matcher primaryMatcher = primaryPhonePattern.matcher(phone),
                            secondaryMatcher = secondaryPhonePattern.matcher(phone);

                    // The number is rejected only when neither pattern matches the whole input.
                    if ( ! primaryMatcher.matches() ) {
                        if ( ! secondaryMatcher.matches() ) {
                            Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number",
                                    Toast.LENGTH_LONG, true).show();
                            focusView = phoneInput;
                            cancel = true;
                        }
                    }


                }

                if (TextUtils.isEmpty(reason)) {
                    reasonInput.setError(getString(R.string.error_field_required));
                    focusView = reasonInput;
                    cancel = true;
                }

                if (walletCharge.equalsIgnoreCase("0")) {
                }
                // Wallet payments may not exceed the balance. Equal is allowed. The balance is
                // parsed with US grouping, e.g. "1,250,000" gives 1250000, and intValue drops any
                // fraction. A balance that did not load, like one that does not parse, is not
                // checked here.
                if (walletCharge.equalsIgnoreCase("1") && !TextUtils.isEmpty(amount) && balance != null) {
                    try {
                        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
                        Number number = format.parse(balance);
                        int walletBal = number.intValue();
                        if (Integer.parseInt(amount) > walletBal) {

                            focusView = amountInput;
                            cancel = true;

                            Toasty.normal(getApplicationContext(), "Please make sure the amount is less than your wallet balance", Toast.LENGTH_LONG).show();
                        }
                    } catch (ParseException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                }


                // Any failed check stops the submission and moves focus; otherwise the
                // connectivity check and the confirmation follow.
                if (cancel) {
                    focusView.requestFocus();
                } else {


                    // connected is captured once in onCreate and is not re-read here.
                    if (!connected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");

                    } else {

                        AlertDialog.Builder alert = new AlertDialog.Builder(tap2donatepdtnActivity.this);
                        alert.setCancelable(true)
                                .setTitle("Donate Confirmation")
                                .setMessage("Are you sure you want to donate UGX "+amount+" to "+doneeTitle)
                                .setPositiveButton("YES",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.cancel();
                                                // The donation is sent only after the user confirms
                                                // with YES.
                                                submitDonation();

                                            }
                                        })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {

                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        // The buttons are coloured after show(), once the dialog has created them.
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);

                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the wallet balance when the screen comes back from being stopped, but only if
        // resumeReload is set.
        if (resumeReload)
            loadWallet();
    }
    /**
     * Posts the donation body to the merchant wallet donate endpoint for createdBy, authorised
     * with the stored token.
     */
    public class DonateTask extends AsyncTask<Void, Void, String> {

        JSONObject data;

        DonateTask(JSONObject data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(Void... params) {
            String resp = apiClient.post(data, "collections_wallet/merchant_requests_wallet_donate/"
                    + createdBy, token);

            return resp;

        }

        @Override
        protected void onPostExecute(final String results) {
            donateTask = null;


            // The reply is lowercased before the search for refId. UUID.toString gives lowercase
            // hex, so the two compare directly. The reply must contain both the ref id and
            // "success"; otherwise the raw reply is shown as an error.
            if ( results.toLowerCase().contains( refId ) ) {

                if ( results.toLowerCase().contains( "success" )) {

                    Toasty.success(getApplicationContext(), "Thank you, Donation Received.",
                            Toast.LENGTH_LONG, true).show();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("donated", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Tags the user with donated=1 in OneSignal after a successful donation.
                    OneSignal.sendTags(data);

                    Intent intent = new Intent(tap2donatepdtnActivity.this, tap2donatepdtnListActivity.class);

                    // CLEAR_TOP clears any activities above an existing list screen in the task.
                    // finish then closes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                } else {
                    Toasty.error(getApplicationContext(), results, Toast.LENGTH_LONG, true).show();

                }
            } else {
              Toasty.error(getApplicationContext(), results, Toast.LENGTH_LONG, true).show();
            }

            // Restores the form on every outcome so the user can retry after an error.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);


        }

        @Override
        protected void onCancelled() {
            donateTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches user/wallet_details/ with the token and hands the reply to parseWalletDetails.
     */
    public class  WalletDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onCancelled() {

            walletTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {

            String path = "user/wallet_details/", resp = apiClient.get(path, token);

            return resp;
        }

        @Override
        protected void onPostExecute(final String results) {
            walletTask = null;
            parseWalletDetails(results);
            // A second dismiss, so the progress dialog closes even when parseWalletDetails fails
            // before its own dismiss.
            progressDialog.dismiss();
        }
    }
}
