/*
 * Runs the login screen: it checks a phone number and password, posts them to the login endpoint
 * on a background task, and on a reply with a key stores the token, login name and app-lock
 * passcode before loading the user's details. The detail reply decides the outcome: a customer
 * account is marked logged in and sent to MainActivity, while business, assistant and donee
 * accounts get a toast. loginTask and userDetailTask act as in-flight markers, and token carries
 * the key from the login reply to the detail request, so the detail request only works after a
 * successful login. The screen also asks for runtime permissions and runs an auto-cycling image
 * slider.
 */
package com.veldevik.veldevik.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

/**
 * Login screen.
 */
public class LoginActivity extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener {

    private static final String[] testCredentials = new String[]{"user:1234", "user:1234"};
    /**
     * Maps each slide caption to its drawable; being a HashMap, the slides come out in no fixed
     * order.
     */
    HashMap<String, Integer> sliderImages;
    /**
     * Non-null while a detail request runs; reset in onUserDetailLoaded and onCancelled.
     */
    private UserDetailTask userDetailTask = null;
    /**
     * Non-null while a login request runs, which makes attemptLogin return early; cleared in
     * onLoginResult and onCancelled so another attempt can start.
     */
    private LoginTask loginTask = null;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    /**
     * Ten digits: 07, then 7 or 8, then seven more digits, e.g. 0771234567.
     */
    Pattern phonePattern = Pattern.compile("^07[7-8]\\d{7}$");
    /**
     * Second accepted shape: also ten characters starting with 07, the third taken from the
     * bracketed class.
     */
    Pattern otherPhonePattern = Pattern.compile("^07[0|5]\\d{7}$");
    /**
     * Last result of networkChecker.isConnected, refreshed in onCreate and at each login attempt.
     */
    Boolean connected = false;

    // UI references.
    private AutoCompleteTextView mPhoneView;
    private EditText mPasswordView;
    private TextView textViewSignup;
    private ProgressDialog progressDialog;
    /**
     * Login key from handleLoginResponse, sent by UserDetailTask; null until a login reply holds a
     * key.
     */
    private String token;
    /**
     * Filled from the last element of the user detail array; isCustomer, isBusiness,
     * isBusinessAssistant and isDonee are compared with "true" as strings.
     */
    String firstName, lastName, email, userId, image, isBusinessAssistant;
    String organization, isBusiness, isDonee, isCustomer;
    String isSandbox, isProduction;
    String isSemiProduction;
    /**
     * Built anew at each successful login, with the login name as its encryption password.
     */
    private EncryptedPreferences puboUserTokenClient;

    private void requestPermissions() {

        // Asks for all the permissions in one request; onSameThread delivers the callbacks on the
        // calling thread.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {

                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request at once, so the system dialog shows without a
                        // rationale from the app.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                // Dexter errors produce only this short toast.
                Toast.makeText(getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
            }
        })
                .onSameThread()
                .check();
    }

    /**
     * Hides the soft keyboard of the activity's focused view.
     * @param activity the activity whose keyboard is hidden
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, so some view must hold focus when this is called.
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid phone number, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A login already running blocks a second one, so repeated taps send a single request.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        mPhoneView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String phone = mPhoneView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel and focusView collect the outcome of both checks, so both errors can show at
        // once; the phone check runs second, so its field gets focus when both fail.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            // An empty password shows the incorrect-password message, not the field-required one.
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.error_field_required));
            focusView = mPhoneView;
            cancel = true;
        } else {

            CharSequence inputStr = phone;
            Pattern pattern;
            Matcher matcher;
            Matcher otherMatcher;
            pattern = phonePattern;
            // Now create matcher object.
            matcher = pattern.matcher(inputStr);
            otherMatcher = otherPhonePattern.matcher(inputStr);

            // The input must match one pattern in full: 0771234567 passes, while 771234567 or
            // +256771234567 fails with a toast instead of a field error.
            if (!matcher.matches() && !otherMatcher.matches()) {
                Toasty.warning(getApplicationContext(),
                        "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();
                focusView = mPhoneView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            hideKeyboard(LoginActivity.this);

            //Internet Connection Check
            connected = networkChecker.isConnected();

            // A missing connection only shows this alert; the body is still built and the task
            // still starts.
            if (!connected) {
                apiClient.showAlert("Internet Connection", "Internet not Detected!");
            }
            JSONObject loginBody = new JSONObject();
            try {

                // Both patterns start with 07, so this branch is always taken: 0771234567 is sent
                // as 256771234567, only the first 0 being replaced.
                if (phone.startsWith("0")) {
                    loginBody.put("username", phone.replaceFirst("0", "256"));
                } else {
                    loginBody.put("username", phone);
                }
                loginBody.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The dialog stays up until handleLoginResponse or onCancelled dismisses it.
            progressDialog.show();

            loginTask = new LoginTask(loginBody);
            // execute runs doInBackground on a worker thread, then onPostExecute on the main
            // thread.
            loginTask.execute((Void) null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        // Set up the login form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        new InternetConnectionChecker(this).showNoInternetDialog();

        requestPermissions();

        networkChecker = new NetworkChecker(LoginActivity.this);

        apiClient = new ApiClient(LoginActivity.this);

        // Checked once at start; attemptLogin checks again before each request.
        connected = networkChecker.isConnected();

        if (!connected) {
            apiClient.showAlert("Internet Required", "Please turn on your Internet!");
        }
        mPhoneView = findViewById(R.id.email);

        textViewSignup = findViewById(R.id.tvsignup);
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter, or the IME action with id R.id.login, on the password field submits the
                // form like the sign-in button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button forgetPinButton = findViewById(R.id.resetpin_btn);
        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        Button registerButton = findViewById(R.id.register_btn);


        // The register button and the sign-up text both open Register_Code.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, Register_Code.class);
                startActivity(intent);
            }
        });
        textViewSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, Register_Code.class);
                startActivity(intent);
            }
        });

        forgetPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, Reset_Pin1.class);
                startActivity(intent);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        // Indeterminate dialog that attemptLogin shows while the login request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        sliderLayout = findViewById(R.id.slider);
        customIndicator = findViewById(R.id.custom_indicator);

        HashMap<String, String> url_maps = new HashMap<String, String>();
        url_maps.put("Hannibal", "http://static2.hypable.com/wp-content/uploads/2013/12/hannibal-season-2-release-date.jpg");
        url_maps.put("Big Bang Theory", "http://tvfiles.alphacoders.com/100/hdclearart-10.png");
        url_maps.put("House of Cards", "http://cdn3.nflximg.net/images/3093/2043093.jpg");
        url_maps.put("Game of Thrones", "http://images.boomsbeat.com/data/images/full/19640/game-of-thrones-season-4-jpg.jpg");

        sliderImages = new HashMap<>();
        sliderImages.put("Digitalise your business payments today", R.drawable.paymentspowellpay);
        sliderImages.put("Tap to send payments to businesses", R.drawable.tap2paypowellpay3);
        sliderImages.put("Scan 2 Pay for your products", R.drawable.scan2pay);
        sliderImages.put("Donate and make a difference today", R.drawable.donate);

        // Each caption becomes a TextSliderView with its drawable, plus an "extra" bundle entry
        // holding the caption that can be read back through getBundle.
        for (String name : sliderImages.keySet()) {
            TextSliderView textSliderView = new TextSliderView(this);
            // set the slide's description, image and scale type
            textSliderView
                    .description(name)
                    .image(sliderImages.get(name))
                    .setScaleType(BaseSliderView.ScaleType.CenterInside);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", name);

            sliderLayout.addSlider(textSliderView);
        }

        if (sliderImages.size() <= 1){
            sliderLayout.stopAutoCycle();
        }


        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        // Each slide stays for 10000 ms, that is 10 seconds, while auto cycling.
        sliderLayout.setDuration(10000);
        sliderLayout.startAutoCycle();
        // Page changes arrive in the empty OnPageChangeListener methods below.
        sliderLayout.addOnPageChangeListener(this);
    }

    private View mLoginFormView;
    private View mProgressView;
    private SliderLayout sliderLayout;
    private PagerIndicator customIndicator;


    /**
     * Handles selected toolbar menu options
     * @param item selected toolbar item
     * @return the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    protected void onStop() {
        // Stops the slider's timer once the screen is no longer visible.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Login body built by attemptLogin; requestLogin sends this field, not the Void arguments.
         */
        JSONObject params;

        LoginTask(JSONObject loggingInBody) {
            params = loggingInBody;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The doInBackground parameter shadows the params field, but requestLogin ignores its
            // arguments and reads the field.
            return requestLogin(params);
        }

        @Override
        protected void onPostExecute(final String s) {
            // Runs on the main thread, so handleLoginResponse can touch views and start the next
            // task.
            onLoginResult(s);
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            // A cancelled login clears the marker and closes the dialog, as a finished one does
            // through onLoginResult and handleLoginResponse.
            progressDialog.dismiss();
        }

        protected String requestLogin(Void... args) {
            // The returned string is passed unchanged through onPostExecute to
            // handleLoginResponse.
            return apiClient.post(params, "rest-auth/login", "");
        }

        protected void onLoginResult(String response) {

            // Cleared before handling, so a failed login lets the user try again.
            loginTask = null;
            handleLoginResponse(response);
        }
    }

    /**
     * Represents an asynchronous task to get the user's details.
     */
    public class UserDetailTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return requestUserDetail(params);
        }

        @Override
        protected void onPostExecute(final String s) {
            onUserDetailLoaded(s);
        }

        @Override
        protected void onCancelled() {
            // Clearing on cancel lets a later login start a new detail request.
            userDetailTask = null;
        }

        protected String requestUserDetail(Void... args) {
            // Uses the token saved by handleLoginResponse, so this task must only start after
            // that.
            return apiClient.get("user/detail", token);
        }

        protected void onUserDetailLoaded(String response) {
            userDetailTask = null;
            handleUserDetailsResponse(response);
        }
    }

    /**
     * Handles Login Response from Server
     * @param response
     */
    public void handleLoginResponse(String response){
        // A null response skips parsing but still reaches the dismiss at the end.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                List<JSONObject> objectDetails = new ArrayList<>();

                // The test is on the raw text, so the substring "key" anywhere selects this
                // branch; without a real key field, getString throws and the catch below takes
                // over.
                if (response.contains("key")) {

                    String key = jsonObject.getString("key");

                    token = jsonObject.getString("key");


                    // Read from the form when the reply arrives, so the stored login name and
                    // passcode are whatever the fields hold at that moment.
                    String loginName = mPhoneView.getText().toString();
                    String userPassword = mPasswordView.getText().toString();

                    // The token is stored under PP_TOKEN, encrypted with the phone text as its
                    // password.
                    puboUserTokenClient = new EncryptedPreferences.Builder(this)
                            .withEncryptionPassword(loginName)
                            .build();

                    puboUserTokenClient.edit()
                            .putString("PP_TOKEN", key)
                            .apply();


                    UserPrefs.saveLoginName(this, loginName);

                    // The login password becomes the LockManager app-lock passcode.
                    LockManager.getInstance().getAppLock().setPasscode(userPassword);

                    // Started only after token is set, which requestUserDetail needs.
                    userDetailTask = new UserDetailTask();
                    userDetailTask.execute((Void) null);


                }

                // This check is separate from the key check; getString returns the JSON text when
                // the value is an array, so the toast may show brackets.
                if (response.contains("non_field_errors")) {
                    Toasty.error(this, "Login Failed: " + jsonObject.getString("non_field_errors"), Toast.LENGTH_LONG, true).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Dismissed on every path, including null, unparseable and successful replies; the detail
        // request that follows runs without the dialog.
        progressDialog.dismiss();
    }

    /**
     * Handles the user details response from the server
     * @param response
     */
    public void handleUserDetailsResponse(String response){
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        try {
            // The reply is expected to be a JSON array; anything else throws JSONException, caught
            // below.
            JSONArray objectDetails = new JSONArray(response);

            ArrayList<Map<String, String>> objectList = new ArrayList<>();
            // looping through all user entries
            for (int i = 0; i < objectDetails.length(); i++) {
                Map<String, String> objectMap = new HashMap<>();
                JSONObject object = objectDetails.getJSONObject(i);

                // Each element overwrites the fields and saved preferences, so after the loop they
                // hold the last element; a missing key throws and skips the rest.
                userId = object.getString("id");
                organization = object.getString("organization");
                image = object.getString("image");
                email = object.getString("email");
                UserPrefs.saveEmail(this, email);
                firstName = object.getString("first_name");
                lastName = object.getString("last_name");
                UserPrefs.saveFirstName(this, firstName);
                UserPrefs.saveLastName(this, lastName);
                isBusiness = object.getString("is_business");
                isCustomer = object.getString("is_customer");
                isDonee = object.getString("is_donee");
                isBusinessAssistant = object.getString("is_business_assistant");

                isSandbox = object.getString("is_sandbox");
                isProduction = object.getString("is_production");
                isSemiProduction = object.getString("is_semi_production");

                // adding each child node to HashMap key => value
                objectMap.put("image", image);
                objectMap.put("id", userId);
                objectMap.put("is_customer", isCustomer);
                objectMap.put("is_business", isBusiness);
                objectMap.put("is_donee", isDonee);
                objectMap.put("is_business_assistant", isBusinessAssistant);

                // adding the entry to the list
                objectList.add(objectMap);
            }
            // With an empty array the flags keep their earlier values, and if they were never set
            // the null makes this call throw, which lands in the generic catch.
            if (isCustomer.equalsIgnoreCase("true")) {
                // Only a customer account counts as logged in, so a refused account does not
                // reach home on the next start.
                UserPrefs.saveLoggedInStatus(this, true);
                Intent intentTransaction = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intentTransaction);
                // finish removes login from the back stack once MainActivity is started.
                finish();

            }
            // The checks are independent: a customer who is also a business is sent to
            // MainActivity and still sees this toast.
            if (isBusiness.equalsIgnoreCase("true")) {
                Toasty.normal(getApplicationContext(),
                        "Please download Veldevik Merchant from Playstore to Sign in as a Merchant.",
                        Toast.LENGTH_LONG).show();
            }
            if (isBusinessAssistant.equalsIgnoreCase("true")) {
                Toasty.normal(getApplicationContext(),
                        "Please download Veldevik Assistant from Playstore to Sign in as a Business Assistant.",
                        Toast.LENGTH_LONG).show();
            }
            if (isDonee.equalsIgnoreCase("true")) {
                Toasty.normal(getApplicationContext(),
                        "Please download Veldevik Donee from Playstore to Sign in as a Merchant.",
                        Toast.LENGTH_LONG).show();
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 opens MainActivity whatever the result code, and closes login.
        if (requestCode == 11) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
