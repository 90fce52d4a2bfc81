/*
 * Drives a sign-up screen that collects a phone number, a PIN, personal details, a birth date, a
 * gender and an optional cropped profile photo, then creates the account in two network calls. The
 * save handler checks the form and posts the phone number and PIN through RegisterTask.
 * handleRegistrationResponse passes the returned key to submitProfile, whose UpdateProfileTask
 * posts the profile using that key as its token. Listeners fill activity fields such as gender,
 * birthDate, encodedImage and the copied text values, and submitProfile reads them later, so the
 * profile call depends on the save handler having run first. While a call runs, progressBar is
 * shown and scrollView is hidden, and a failure swaps them back.
 */
package com.veldevik.veldevik.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.onesignal.OneSignal;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import es.dmoral.toasty.Toasty;
import id.zelory.compressor.Compressor;

public class RegisterOriginal extends AppCompatActivity {

    EditText phoneField;
    Bundle extras;
    String internationalPhone;
    Spinner genderSpinner;
    EditText alternatePhoneField;
    EditText usernameField;
    EditText firstNameField;
    EditText lastNameField;
    EditText organizationField;
    EditText locationField;
    EditText emailField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText birthDateField;
    Spinner paymentModeSpinner;
    CheckBox consentCheckBox;
    TextView termsText;
    CircleImageView profileImageView;
    TextView tapToUploadText;

    /**
     * regPhoneNumber holds the number passed in the launching intent. phoneNumber and the other
     * strings below are copied from the fields only when save is pressed, so they are null until
     * then.
     */
    String regPhoneNumber;
    String phoneNumber;
    String alternatePhone;
    String username;
    String password;
    String confirmPassword;
    String firstName;
    String lastName;
    String organization;
    String physicalLocation;
    String email;
    String gender;
    /**
     * birthDate is the server form (year-month-day) built by the date listener. birthDateText is
     * whatever the field shows (day-month-year) and is used only for the empty check.
     */
    private String birthDate;
    String birthDateText;
    RegisterTask registerTask;
    UpdateProfileTask updateTask;
    /**
     * Set to true once a crop succeeds and never reset on this screen.
     */
    boolean imageChanged = false;

    private Uri imageUri = null;
    /**
     * Holds the Base64 JPEG after a successful crop. With no photo picked it stays the empty
     * string, and submitProfile sends it as is.
     */
    String encodedImage = "";
    ProgressBar progressBar;
    ScrollView scrollView;
    /**
     * Bound in onCreate to the same view id as scrollView.
     */
    ScrollView formScrollView;
    private Bitmap croppedBitmap;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    Button saveButton;
    /**
     * Filled from the "key" field of the registration reply and passed as the auth token of the
     * profile call.
     */
    String registrationKey;
    /**
     * Both patterns are anchored and need exactly ten characters beginning with "07". For example,
     * "0771234567" matches this one and "0701234567" matches the next. The save handler accepts a
     * number that matches either pattern.
     */
    Pattern mtnNumberPattern = Pattern.compile("^07[7-8]\\d{7}$");
    Pattern airtelNumberPattern = Pattern.compile("^07[0|5]\\d{7}$");
    Map<String, String> pendingParams = new HashMap<String, String>();
    NetworkChecker networkChecker;
    ApiClient apiClient;
    Boolean hasInternet = false;
    /**
     * Set to the empty string in onCreate and passed as the query of the payment-mode list call.
     */
    private String listQuery;
    Map<String, String> paymentModeNames = new HashMap<String, String>();
    /**
     * Maps each payment mode name to its id as populatePaymentModes reads them. A repeated name
     * keeps the later id, although the spinner lists the name twice.
     */
    Map<String, String> paymentModeIds = new HashMap<String, String>();
    /**
     * Cleared by FetchPaymentModesTask when it finishes or is cancelled.
     */
    private FetchPaymentModesTask paymentModesTask = null;

    /**
     * Each WalletOption pairs the value sent to the server ("male" or "female") with the label
     * shown. The selection listener in onCreate copies the chosen value into gender.
     */
    private void setupGenderSpinner() {
        List<WalletOption> walletOptions = new ArrayList<>();
        walletOptions.add(new WalletOption("male", "Male"));
        walletOptions.add(new WalletOption("female", "Female"));
        ArrayAdapter<WalletOption> adapter = new ArrayAdapter<WalletOption>(this,
                android.R.layout.simple_spinner_dropdown_item,
                walletOptions);
        genderSpinner.setAdapter(adapter);
    }

    //hide soft keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);


        View focusedView = activity.getCurrentFocus();

        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Asks for external storage read and write through Dexter while the screen is created. The
     * cropper is opened only from the photo click handlers, which run their own check, so this
     * request only brings up the system dialog early.
     */
    private void requestStoragePermissions() {
        Dexter.withActivity(this).withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                boolean allGranted = report.areAllPermissionsGranted();
                boolean somePermanentlyDenied = report.isAnyPermissionPermanentlyDenied();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing the token lets the system dialog go ahead instead of stopping at the
                // rationale step.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
            }
        }).onSameThread().check();
    }

    /**
     * Builds the profile JSON from values that the save handler and the listeners stored, then
     * starts UpdateProfileTask with the registration key as its token. Phone numbers go out in
     * international form: replaceFirst swaps the first "0" for "256", so "0771234567" becomes
     * "256771234567", and an empty alternate number stays empty. organization fills both the
     * department and the organization keys.
     */
    public void submitProfile(String token) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("birth_date", birthDate);
            requestObject.put("gender", gender);
            requestObject.put("image", encodedImage);
            requestObject.put("alternate_contact", alternatePhone.replaceFirst("0", "256"));
            requestObject.put("first_name", firstName);
            requestObject.put("last_name", lastName);
            requestObject.put("email", email);
            requestObject.put("physical_location", physicalLocation);
            requestObject.put("phone_number", phoneNumber.replaceFirst("0", "256").toString());
            requestObject.put("department", organization);
            requestObject.put("organization", organization);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // updateTask keeps a reference to the running call so that onPostExecute and onCancelled
        // can clear it.
        updateTask = new UpdateProfileTask(requestObject, token);
        updateTask.execute((Void) null);
    }

    /**
     * Parses a JSON array of objects that each have "mode" and "id", and loads the mode names into
     * paymentModeSpinner behind a fixed prompt entry. Because the prompt sits at position 0,
     * spinner position n shows array element n-1, so a selected id is looked up by name in
     * paymentModeIds. A parse failure is logged, and the spinner keeps its old adapter because
     * setAdapter comes last.
     */
    public void populatePaymentModes(String json) {
        DecimalFormat myFormatter;
        myFormatter = new DecimalFormat("#,###,###");
        List<HashMap<String, String>> simpleList;
        try {
            JSONArray responseArray = new JSONArray(json);
            simpleList = new ArrayList<HashMap<String, String>>();
            List<String> spinnerArray = new ArrayList<String>();
            spinnerArray.add("Select a Payment Method");
            JSONObject walletObject;
            // getString throws when an element lacks "mode" or "id", which ends the whole load.
            // Ids read before that element stay in paymentModeIds.
            for (int i = 0; i < responseArray.length(); i++) {
                HashMap<String, String> wallet = new HashMap<String, String>();
                walletObject = responseArray.getJSONObject(i);
                String name = walletObject.getString("mode");
                paymentModeIds.put(walletObject.getString("mode"), walletObject.getString("id"));
                spinnerArray.add(name);

                wallet.put("item", name);
                simpleList.add(wallet);
            }

            ArrayAdapter<String> adapter;
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            paymentModeSpinner.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the raw reply from the registration call. A null reply is ignored. Otherwise the
     * text must parse as a JSON object, or the JSONException is caught, the text is shown and the
     * form comes back.
     */
    public void handleRegistrationResponse(String json) {
        if (json != null) {
            JSONObject responseJson;
            try {
                responseJson = new JSONObject(json);
                // This is a substring test on the raw text, not a field lookup. A reply that
                // contains "key" anywhere but has no "key" field makes getString throw, and the
                // catch below shows it and brings the form back.
                if (json.contains("key")) {
                    registrationKey = responseJson.getString("key");
                    progressBar.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    //send profile
                    if (!registrationKey.isEmpty()) {
                        submitProfile(registrationKey);
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                    }

                } else {
                    Toasty.error(this, json, Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
                // Checked separately from the key branch above. getString turns a value that is
                // not a string into its JSON text, so an array of messages appears with its
                // brackets in the toast.
                if (json.contains("non_field_errors")) {
                    String serverMessage = responseJson.getString("non_field_errors");
                    Toasty.error(this, "Registration Failed: " + serverMessage, Toast.LENGTH_LONG, true).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toasty.error(this, json, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Handles two kinds of results. Request code 11 opens MainActivity and closes this screen
     * whatever the result code is. A crop result stores the URI, shows a preview and turns the
     * image into the Base64 text used by submitProfile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                imageUri = result.getUri();
                profileImageView.setImageURI(imageUri);
                imageChanged = true;
                // The URI's path is opened as a local file so the compressor can read it.
                File imagePath = new File(imageUri.getPath());
                try {
                    // Compressor scales the image to fit within 400 by 400 at quality 50, so a
                    // 1200x1200 crop comes out at 400x400. The bitmap is then encoded again as a
                    // JPEG at quality 100, and Base64.DEFAULT adds line breaks to the resulting
                    // text.
                    croppedBitmap = (new Compressor(this))
                            .setMaxWidth(400)
                            .setMaxHeight(400)
                            .setQuality(50)
                            .compressToBitmap(imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_original);

        Slidr.attach(this);
        InternetConnectionChecker internetChecker = new InternetConnectionChecker(this);
        internetChecker.showNoInternetDialog();

        // Keeps the keyboard closed when the screen opens. Together with the clearFocus calls
        // below, no field starts with focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

//        Get views
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        genderSpinner = findViewById(R.id.gender_spinner);

//Setup Gender Spinner
        setupGenderSpinner();
//Spinner for Gender Setup

//        Request permission to access storage
        requestStoragePermissions();
//        Initialize Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setTitle("Create Account");
        actionBar.show();
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
//        Check network connection
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Connectivity is sampled when the screen is created, and again by the save handler.
        hasInternet = networkChecker.isConnected();

        listQuery = "";

        // Set up the register form.
        saveButton = findViewById(R.id.btnSave);
        // Save starts disabled with the grey background. Only the consent checkbox listener
        // enables it.
        saveButton.setEnabled(false);
        saveButton.setBackground(getResources().getDrawable(R.drawable.bkcorner_disabled));
        phoneField = findViewById(R.id.editPhoneNumber);
        alternatePhoneField = findViewById(R.id.editaltPhoneNumber);
        usernameField = findViewById(R.id.editUserName);
        passwordField = findViewById(R.id.editPassword);
        confirmPasswordField = findViewById(R.id.editConfirmPassword);
        birthDateField = findViewById(R.id.editDateofBirth);
        firstNameField = findViewById(R.id.editFirstName);
        lastNameField = findViewById(R.id.editLastName);
        organizationField = findViewById(R.id.editOrganization);
        locationField = findViewById(R.id.editLocation);
        emailField = findViewById(R.id.editEmail);
        profileImageView = findViewById(R.id.profilepic1);
        tapToUploadText = findViewById(R.id.tvtapdp);
        formScrollView = findViewById(R.id.scrollViewbid);
        phoneField.clearFocus();
        alternatePhoneField.clearFocus();
        usernameField.clearFocus();
        passwordField.clearFocus();
        firstNameField.clearFocus();
        lastNameField.clearFocus();
        organizationField.clearFocus();
        locationField.clearFocus();
        emailField.clearFocus();
        confirmPasswordField.clearFocus();


//        Setup terms and privacy consent
        consentCheckBox = findViewById(R.id.cbConsent);
        termsText = findViewById(R.id.textViewtcpp);
        // The text holds two HTML links. LinkMovementMethod is what makes them respond to taps,
        // while setText with fromHtml alone would only render them.
        termsText.setText(Html.fromHtml("I hereby acknowledge that I have read, understood and agree to the <a href='https://wallet.example/terms-and-conditions/'>Terms of Service</a> and <a href='https://wallet.example/privacy-policy/'>Privacy Policy</a>"));
        termsText.setClickable(true);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // The button follows the checkbox on every click, so unticking consent disables save
        // again.
        consentCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (consentCheckBox.isChecked()) {
                    saveButton.setEnabled(true);
                    saveButton.setBackground(getResources().getDrawable(R.drawable.bkcorners_green));
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setBackground(getResources().getDrawable(R.drawable.bkcorner_disabled));
                }
            }
        });

        // When extras are present they are expected to carry reg_phonenumber. The number is then
        // shown read-only and registered with OneSignal as the external user id in international
        // form, so "0781234567" becomes "256781234567".
        extras = getIntent().getExtras();
        if (extras != null) {
            regPhoneNumber = (String) extras.get("reg_phonenumber");
            phoneField.setText(regPhoneNumber);
            phoneField.setEnabled(false);
            internationalPhone = regPhoneNumber.replaceFirst("0", "256");
            OneSignal.setExternalUserId(internationalPhone, new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                @Override
                public void onComplete(JSONObject jSONObject) {

                }
            });
        }

        // Tapping the photo checks storage permissions first. Only when all of them are granted
        // does the square (1:1) cropper open, and its result returns through onActivityResult
        // under CROP_IMAGE_ACTIVITY_REQUEST_CODE. If any permission is permanently denied, a
        // snackbar asks the user to grant it.
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(RegisterOriginal.this).withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setActivityTitle("UPLOAD")
                                    .setAspectRatio(1, 1)
                                    .start(RegisterOriginal.this);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG)
                                    .setAction("Allow", null).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
            }
        });

        // The label under the photo runs the same permission check and opens the same cropper as
        // the photo itself.
        tapToUploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(RegisterOriginal.this).withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setActivityTitle("UPLOAD")
                                    .setAspectRatio(1, 1)
                                    .start(RegisterOriginal.this);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG)
                                    .setAction("Allow", null).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
            }
        });

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast holds because setupGenderSpinner installs an adapter of WalletOption
                // items. Android also reports the spinner's initial selection, so gender is
                // normally "male" before the user touches the spinner.
                WalletOption walletOption = (WalletOption) adapterView.getSelectedItem();
                gender = walletOption.getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Opens a date picker set to today's date. dateSetListener is assigned further down, but
        // it is read only when the field is tapped, and onCreate has finished by then.
        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(RegisterOriginal.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        dateSetListener,
                        year, month, day);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });

        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                String date_served;
                // DatePicker months count from zero, so May arrives as 4. The parts are not
                // zero-padded: picking 7 May 1990 stores birthDate "1990-5-7" and shows
                // "7-5-1990".
                month += 1;
                birthDate = year + "-" + month + "-" + day;
                date_served = day + "-" + month + "-" + year;

                birthDateField.setText(date_served);
            }
        };

        // Copies every field into the activity's strings and runs all checks without stopping at
        // the first failure. Only then does it either focus a field that failed or start
        // registration. Each failing check overwrites focusView, so focus goes to the last failing
        // check: an empty first name together with an invalid phone number focuses the phone
        // field.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(RegisterOriginal.this);

                boolean cancel = false;
                View focusView = null;

                username = usernameField.getText().toString();
                phoneNumber = phoneField.getText().toString();
                alternatePhone = alternatePhoneField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                firstName = firstNameField.getText().toString();
                lastName = lastNameField.getText().toString();
                organization = organizationField.getText().toString();
                physicalLocation = locationField.getText().toString();
                email = emailField.getText().toString();
                birthDateText = birthDateField.getText().toString();

//Check for empty birth date.
                if (TextUtils.isEmpty(birthDateText)) {
                    birthDateField.setError(getString(R.string.error_field_required));
                    focusView = birthDateField;
                    cancel = true;
                }
//Check for empty first name.
                if (TextUtils.isEmpty(firstName)) {
                    firstNameField.setError(getString(R.string.error_field_required));
                    focusView = firstNameField;
                    cancel = true;
                }
//Check for empty last name.
                if (TextUtils.isEmpty(lastName)) {
                    lastNameField.setError(getString(R.string.error_field_required));
                    focusView = lastNameField;
                    cancel = true;
                }
//Check for empty organization.
                if (TextUtils.isEmpty(organization)) {
                    organizationField.setError(getString(R.string.error_field_required));
                    focusView = organizationField;
                    cancel = true;
                }
//Check for empty email.
                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    focusView = emailField;
                    cancel = true;
                }
//check valid email address
                if (!TextUtils.isEmpty(email) && !email.contains("@")) {
                    Toasty.warning(getApplicationContext(), "Please Enter Correct Email!", Toast.LENGTH_SHORT, true).show();
                    focusView = emailField;
                    cancel = true;
                }
//Check for empty password.
                if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                }
//Check for empty confirm password.
                if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                }
//Check if the pin matches the other
                if (!password.equals(confirmPassword)) {
                    Toasty.warning(getApplicationContext(), "Please Enter Same PIN", Toast.LENGTH_SHORT, true).show();
                    focusView = confirmPasswordField;
                    cancel = true;
                }
//                Check if Pin length is 5
                if (password.length() != 5 || confirmPassword.length() != 5) {
                    Toasty.warning(getApplicationContext(), "Please Enter a 5 digit PIN", Toast.LENGTH_SHORT, true).show();
                    focusView = passwordField;
                    cancel = true;
                }
//Check for empty phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneField.setError(getString(R.string.error_field_required));
                    focusView = phoneField;
                    cancel = true;
                } else {
                    Matcher mtnMatcher = mtnNumberPattern.matcher(phoneNumber);
                    Matcher airtelMatcher = airtelNumberPattern.matcher(phoneNumber);
                    if (!mtnMatcher.matches() && !airtelMatcher.matches()) {
                        Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();
                        focusView = phoneField;
                        cancel = true;
                    }
                }

//check valid alternate contact
                if (!TextUtils.isEmpty(alternatePhone) && alternatePhone.length() > 10) {
                    alternatePhoneField.setError("Enter a Valid Phone Number");
                    focusView = alternatePhoneField;
                    cancel = true;
                }
                if (!TextUtils.isEmpty(alternatePhone) && alternatePhone.length() < 10) {
                    alternatePhoneField.setError("Enter a Valid Phone Number");
                    focusView = alternatePhoneField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt registration and focus the last
                    // checked form field with an error.
                    focusView.requestFocus();
                } else {
                    //Check if we have Internet access before sending anything
                    hasInternet = networkChecker.isConnected();
                    if (hasInternet) {
                        // The phone number in international form becomes the username, and the PIN
                        // is sent as both password1 and password2.
                        JSONObject paramsObject = new JSONObject();
                        try {
                            paramsObject.put("username", phoneNumber.replaceFirst("0", "256"));
                            paramsObject.put("password1", password);
                            paramsObject.put("password2", confirmPassword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The form is hidden before the task starts, so save can't be pressed
                        // again until a reply or a cancel brings the form back.
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        registerTask = new RegisterTask(paramsObject);
                        registerTask.execute((Void) null);
                    } else {
                        // Without a connection nothing is sent and the form stays visible.
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the profile JSON to "userprofile-original" with the registration key as its token on a
     * background thread, and onPostExecute runs on the main thread. Success is decided by a
     * case-insensitive substring test, so any reply containing "success" counts. On success the
     * PIN becomes the app lock passcode and MainActivity opens. Any other reply is shown as an
     * error and the form comes back.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, String> {
        JSONObject profileJson;
        String authToken;

        UpdateProfileTask(JSONObject params, String token) {
            profileJson = params;
            authToken = token;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;

            result = apiClient.post(profileJson, "userprofile-original", authToken);
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Clearing the field records that no profile call is in flight.
            updateTask = null;

            if (result.toLowerCase().contains("success")) {
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                Toasty.success(getApplicationContext(), "Registered Successfully, Please Login to Start Transacting", Toast.LENGTH_LONG, true).show();
                // password is the value copied by the save handler, so the passcode matches the
                // PIN that was just registered.
                LockManager.getInstance().getAppLock().setPasscode(password);
                Intent login = new Intent(RegisterOriginal.this, MainActivity.class);
                startActivity(login);
                finish();
            } else if (result.toLowerCase().contains("incorrect")) {
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            } else {
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            updateTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the username and PIN to "rest-auth/registration" with an empty token, since no key
     * exists yet. The reply, null or not, goes straight to handleRegistrationResponse on the main
     * thread.
     */
    public class RegisterTask extends AsyncTask<Void, Void, String> {
        JSONObject registerJson;

        RegisterTask(JSONObject params) {
            registerJson = params;

        }

        @Override
        protected String doInBackground(Void... params) {
            String result;

            result = apiClient.post(registerJson, "rest-auth/registration", "");
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            registerTask = null;
            handleRegistrationResponse(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled call never reaches handleRegistrationResponse, so this only clears the
            // task and brings the form back.
            registerTask = null;

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the payment-mode list through its activity reference and hands the reply to
     * populatePaymentModes. Every method reads through activity, so that field must be set before
     * execute.
     */
    public class FetchPaymentModesTask extends AsyncTask<Void, Void, String> {
        RegisterOriginal activity;

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            // The list path is combined with the activity's listQuery, which onCreate sets to the
            // empty string.
            result = activity.apiClient.get("pm/listnow/", activity.listQuery);
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            activity.paymentModesTask = null;
            activity.populatePaymentModes(result);
        }

        @Override
        protected void onCancelled() {
            activity.paymentModesTask = null;
        }
    }

}
