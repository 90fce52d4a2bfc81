/*
 * Completes a PIN reset. The user types the emailed token and a new five-character PIN twice, and
 * submitNewPin validates them, checks connectivity and runs PinResetTask. The task posts {"token",
 * "password"} to "password_reset/confirm" in the background and handles the reply on the UI
 * thread. When the status is OK, the new PIN becomes the lollipin app-lock passcode, default
 * SharedPreferences are wiped, and LoginActivity opens as a fresh task. A "notfound" status asks
 * for the correct token. The click handler's progressDialog is dismissed by the validation and
 * no-internet paths, or by the task when it ends.
 */
package com.veldevik.veldevik.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.veldevik.veldevik.R;

import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;

import es.dmoral.toasty.Toasty;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Reset_Pin2 extends AppCompatActivity {

    FirebaseAuth auth;
    Pattern mtnPhonePattern = Pattern.compile("^07[7-9]\\d{7}$");
    Pattern airtelPhonePattern = Pattern.compile("^07[0|1|5]\\d{7}$");
    /**
     * newPin is kept as a field so the task can install it as the passcode after the server
     * accepts it.
     */
    String newPin, confirmPin;
    String token;
    ApiClient apiClient;
    PinResetTask resetTask;
    NetworkChecker networkChecker;
    /**
     * Sampled at creation, then sampled again in submitNewPin right before sending.
     */
    Boolean hasInternet = false;
    JSONObject requestParams = null;

    private SessionManager sessionStore;
    KProgressHUD progressDialog;

    private Button sendCodeButton;
    private EditText tokenField;
    private EditText pinField;
    private EditText confirmPinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pin2);

        auth = FirebaseAuth.getInstance();
        sessionStore = new SessionManager(getApplicationContext());
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        hasInternet = networkChecker.isConnected();

        new InternetConnectionChecker(this).showNoInternetDialog();

        tokenField = findViewById(R.id.token);
        pinField = findViewById(R.id.code1);
        confirmPinField = findViewById(R.id.code2);

        sendCodeButton = findViewById(R.id.sendcode_button);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = KProgressHUD.create(Reset_Pin2.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Reseting PIN ...")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                submitNewPin();
            }
        });
    }

    public class PinResetTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        public PinResetTask(JSONObject params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(final String s) {
            handleResponse(s);
        }

        @Override
        protected void onCancelled() {
            resetTask = null;
            progressDialog.dismiss();
        }

        protected String sendRequest(Void... params) {
            // Runs off the main thread and returns the raw body for onPostExecute.
            return apiClient.post(this.params, "password_reset/confirm", "");
        }

        protected void handleResponse(String response) {
            resetTask = null;
            // A substring test on the lowercased body guards the JSON parse; a body without
            // "status" only dismisses the spinner.
            if (response.toLowerCase().contains("status")) {
                try {
                    JSONObject jsonResults = new JSONObject(response);
                    String status = jsonResults.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        for (int count = 0; count < 3; count++) {
                            Toasty.success(getApplicationContext(), "PIN Successfully Reset, You Can now Login", Toast.LENGTH_LONG, true).show();
                        }
                        // The local lock passcode changes only after the server reports OK, so it
                        // matches the PIN the server stored.
                        com.github.omadahealth.lollipin.lib.managers.LockManager.getInstance().getAppLock().setPasscode(newPin);
                        // clear wipes every key in the default preferences, and commit writes
                        // synchronously before the login screen starts.
                        final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(Reset_Pin2.this).edit();
                        preferencesEditor.clear();
                        preferencesEditor.commit();

                        Intent nextpage = new Intent(Reset_Pin2.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back from login
                        // cannot reach the reset screens.
                        nextpage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(nextpage);
                        finish();
                    }
                    // Statuses other than OK and notfound show nothing; only the spinner is
                    // dismissed below.
                    if (status.equalsIgnoreCase("notfound")) {
                        Toasty.error(getApplicationContext(), "Please Enter a Correct Token", Toast.LENGTH_LONG, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Every check runs, and each later failure overwrites focusView, so focus lands on the last
     * failing field. With an empty token and PINs "123"/"123", the token field gets its error but
     * focus goes to pinField from the length check.
     */
    private void submitNewPin() {
        token = tokenField.getText().toString();
        newPin = pinField.getText().toString();
        confirmPin = confirmPinField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(token)) {
            tokenField.setError(getString(R.string.error_field_required));
            focusView = tokenField;
            cancel = true;
        }

        if (TextUtils.isEmpty(newPin)) {
            pinField.setError(getString(R.string.error_field_required));
            focusView = pinField;
            cancel = true;
        }

        if (TextUtils.isEmpty(confirmPin)) {
            confirmPinField.setError(getString(R.string.error_field_required));
            focusView = confirmPinField;
            cancel = true;
        }

        // Two empty PINs are equal and pass this test; the length check below still rejects them.
        if (!newPin.equals(confirmPin)) {
            Toasty.warning(getApplicationContext(), "Please Enter Same PIN", Toast.LENGTH_SHORT, true).show();
            focusView = confirmPinField;
            cancel = true;
        }

        // Only the character count is tested here; the contents are not checked for digits.
        if (newPin.length() != 5 || confirmPin.length() != 5) {
            Toasty.warning(getApplicationContext(), "Please Enter a 5 digit PIN", Toast.LENGTH_SHORT, true).show();
            focusView = pinField;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
            progressDialog.dismiss();
        } else {
            hasInternet = networkChecker.isConnected();
            if (!hasInternet) {
                apiClient.showAlert("Internet Connection", "Internet is Required!");
                progressDialog.dismiss();
            } else {
                // Only the first PIN is sent, for example {"token":"abc","password":"12345"};
                // confirmPin serves only the local comparison.
                requestParams = new JSONObject();

                try {
                    requestParams.put("token", token);
                    requestParams.put("password", newPin);
                    resetTask = new Reset_Pin2.PinResetTask(this.requestParams);
                    resetTask.execute((Void) null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage;

            try {
                selectedImage = data.getData();
                getContentResolver().openInputStream(selectedImage);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the connectivity prompt again each time the screen resumes.
        new InternetConnectionChecker(this).showNoInternetDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
