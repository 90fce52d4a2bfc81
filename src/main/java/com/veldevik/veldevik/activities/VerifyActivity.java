/*
 * Confirms a registration by sending a code together with a new password and its confirmation. The
 * save click validates the three fields, checks connectivity, builds {"code", "password",
 * "confirm_password"} and hides the form behind a progress bar. It then runs VerifyProfileTask,
 * which posts to "verifyprofile" off the main thread and returns the reply to handleResponse on
 * the UI thread. A reply containing "success" sends the user to LoginActivity; any other reply is
 * shown raw, and the form comes back for another try. The task clears verifyTask when it completes
 * or is cancelled.
 */
package com.veldevik.veldevik.activities;

import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veldevik.veldevik.R;

import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {

    Button saveButton;
    NetworkChecker networkChecker;
    ApiClient apiClient;
    Boolean isConnected = false;
    private String title;
    Map<String, String> fieldValues = new HashMap<>();
    VerifyProfileTask verifyTask;
    ScrollView formScroll;
    ProgressBar progressBar;

    Map<String, String> errorFields = new HashMap<>();
    Map<String, String> requestFields = new HashMap<>();
    EditText codeField, passwordField, confirmPasswordField;

    String password, confirmPassword, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        com.r0adkll.slidr.Slidr.attach(this);
        // Together with the clearFocus calls below, this keeps the keyboard closed when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        formScroll = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        // Sampled once here; the save handler samples it again before each send.
        isConnected = networkChecker.isConnected();
        title = "";

        saveButton = findViewById(R.id.btnSave);
        codeField = findViewById(R.id.editCode);
        passwordField = findViewById(R.id.editPassword);
        confirmPasswordField = findViewById(R.id.editConfirmPassword);

        codeField.clearFocus();
        passwordField.clearFocus();
        confirmPasswordField.clearFocus();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                code = codeField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                // The checks accumulate like a login form: all errors are set, and focus goes to
                // the last failing field. Unlike the PIN screens, password length is not checked.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(code)) {
                    codeField.setError(getString(R.string.error_field_required));
                    focusView = codeField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                // Two empty passwords count as equal, so only the empty-field errors fire for
                // them.
                if (!password.equals(confirmPassword)) {
                    Toast.makeText(getApplicationContext(), "Please Enter Same Passwords", Toast.LENGTH_SHORT).show();
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    isConnected = networkChecker.isConnected();
                    if (!isConnected) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        // A JSONException here is only logged, and the task still runs with
                        // whatever keys were added.
                        JSONObject requestParams = new JSONObject();
                        try {
                            requestParams.put("code", code);
                            requestParams.put("password", password);
                            requestParams.put("confirm_password", confirmPassword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Hiding the form while the request runs keeps the save button out of
                        // reach until handleResponse restores it.
                        progressBar.setVisibility(View.VISIBLE);
                        formScroll.setVisibility(View.GONE);

                        verifyTask = new VerifyProfileTask(requestParams);
                        verifyTask.execute((Void) null);
                    }
                }
            }
        });
    }

    /**
     * Parses the body first, so a non-JSON reply goes straight to the catch and shows no toast. A
     * null reply skips to the final two lines.
     */
    public void handleResponse(String response) {
        if (response != null) {
            try {
                JSONObject verifyResponse = new JSONObject(response);
                // A case-insensitive substring test on the whole body, so "success" anywhere in
                // the text counts as success.
                if (response.toLowerCase().contains("success")) {
                    progressBar.setVisibility(View.VISIBLE);
                    formScroll.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Registered Successfully, Please Login to Start Trading", Toast.LENGTH_LONG).show();
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                } else {
                    // Shows the raw server body with a hint about the code, for example
                    // {"detail":"x"} : Please Ensure you enter Correct Code.
                    Toast.makeText(getApplicationContext(), response + " : Please Ensure you enter Correct Code ", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    formScroll.setVisibility(View.VISIBLE);
                }
                // Checked separately from the success test, so a failed reply with this key shows
                // two toasts: the raw body, then the extracted message.
                if (response.contains("non_field_errors")) {
                    Toast.makeText(this, "Registration Failed: " + verifyResponse.getString("non_field_errors"), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    formScroll.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These run after every branch, including success, so the form is shown again while the
        // activity finishes.
        progressBar.setVisibility(View.GONE);
        formScroll.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class VerifyProfileTask extends AsyncTask<Void, Void, String> {
        JSONObject params;

        VerifyProfileTask(JSONObject params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Runs on the UI thread, so handleResult can update views directly.
            handleResult(response);
        }

        @Override
        protected void onCancelled() {
            // A cancelled request restores the form without any message.
            verifyTask = null;
            progressBar.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
        }

        protected String sendRequest(Void... params) {
            // Runs off the main thread and returns the raw body for onPostExecute.
            return apiClient.post(this.params, "verifyprofile", "");
        }

        protected void handleResult(String responseAt) {
            // Clears the activity's reference before delegating, so the handled task is no longer
            // held.
            verifyTask = null;
            handleResponse(responseAt);
        }
    }
}
