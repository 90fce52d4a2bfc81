/*
 * Asks the server to email a PIN-reset token to the user's stored address. The address comes from
 * UserPrefs and fills a disabled field. The button shows a spinner and calls requestPasswordReset,
 * which builds {"email": ...} and runs PasswordResetTask. That task posts to "password_reset"
 * through ApiClient off the main thread and parses the reply on the UI thread. An "email" error
 * array shows its first message, and a status of OK moves on to Reset_Pin2, where the token is
 * entered. The task clears resetTask and dismisses progressDialog when it ends.
 */
package com.veldevik.veldevik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.veldevik.veldevik.api.UserPrefs;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reset_Pin1 extends AppCompatActivity {

    FirebaseAuth auth;
    Pattern mtnPhonePattern = Pattern.compile("^07[7-9]\\d{7}$");
    Pattern airtelPhonePattern = Pattern.compile("^07[0|1|5]\\d{7}$");
    private String phoneText;
    String savedEmail;
    JSONObject requestParams = null;
    PasswordResetTask resetTask;
    ApiClient apiClient;
    NetworkChecker networkChecker;
    KProgressHUD progressDialog;

    private SessionManager sessionStore;

    private Button sendCodeButton;
    private EditText emailField;

    private EditText codeField;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pin1);

        auth = FirebaseAuth.getInstance();

        new InternetConnectionChecker(this).showNoInternetDialog();

        sessionStore = new SessionManager(getApplicationContext());
        // Created here, but this screen sends its request without consulting it.
        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);

        new InternetConnectionChecker(this).showNoInternetDialog();

        emailField = findViewById(R.id.number);
        // The saved email is shown and the field is disabled, so the user cannot edit what is
        // sent.
        savedEmail = UserPrefs.getEmail(Reset_Pin1.this);
        emailField.setText(savedEmail);
        emailField.setEnabled(false);
        codeField = findViewById(R.id.code);
        // This watcher only copies the text into phoneText; both length branches are empty.
        emailField.addTextChangedListener(phoneWatcher);

        sendCodeButton = findViewById(R.id.sendcode_button);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = KProgressHUD.create(Reset_Pin1.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying Email ...")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                requestPasswordReset();
            }
        });
    }

    /**
     * The JSON body is taken through the constructor; doInBackground's varargs are passed along to
     * sendRequest but not read there.
     */
    public class PasswordResetTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        public PasswordResetTask(JSONObject params) {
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
            // Runs on the background thread and returns the raw response body for onPostExecute.
            return apiClient.post(this.params, "password_reset", "");
        }

        protected void handleResponse(String response) {
            resetTask = null;
            // Both tests are substring matches on the lowercased whole body. A reply like
            // {"email":["..."]} toasts its first entry; a body that mentions "email" but is not
            // shaped that way only logs a JSONException.
            if (response.toLowerCase().contains("email")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("email");
                    Toasty.error(getApplicationContext(), String.valueOf(jsonArray.getString(0)), Toast.LENGTH_LONG, true).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs independently of the email check, so one body can trigger both branches.
            if (response.toLowerCase().contains("status")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        // Queues the same long toast three times, so the message stays on screen
                        // for three toast durations.
                        for (int count = 0; count < 3; count++) {
                            Toasty.success(getApplicationContext(), "Enter Token received via Email and Set New PIN to complete process", Toast.LENGTH_LONG, true).show();
                        }
                        // Reset_Pin2 is opened only for status OK; any other status leaves the
                        // user here with the spinner dismissed.
                        Intent nextpage = new Intent(Reset_Pin1.this, Reset_Pin2.class);
                        startActivity(nextpage);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached after both checks on every non-throwing path, including when neither key
            // appears.
            progressDialog.dismiss();
        }
    }

    private void requestPasswordReset() {
        requestParams = new JSONObject();

        try {
            email = emailField.getText().toString();
            requestParams.put("email", email);
            resetTask = new Reset_Pin1.PasswordResetTask(this.requestParams);
            resetTask.execute((Void) null);
        } catch (JSONException e) {
            e.printStackTrace();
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

    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            phoneText = arg0.toString();
            if (phoneText.length() > 10) {

            } else if (phoneText.length() < 10) {

            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the connectivity prompt each time the screen returns to the foreground.
        new InternetConnectionChecker(this).showNoInternetDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
