/*
 * Runs a two-step phone registration: the user types a ten-digit local number, the send button
 * checks it with isPhoneValid and asks Firebase to text a code to the number in +256 form, and the
 * next button signs in with that code. verificationCallbacks receives the verification id in
 * onCodeSent, stores it in verificationId, and switches the screen from number entry to code
 * entry. verifyEnteredCode builds a credential from verificationId and the typed code and passes
 * it to signInWithCredential. On success, the phone number and code are saved through
 * SessionManager and RegisterOriginal is started with the number. Each click handler creates a new
 * progressDialog, and whichever callback ends that step must dismiss it.
 */
package com.veldevik.veldevik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.veldevik.veldevik.R;

import es.dmoral.toasty.Toasty;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register_Code extends AppCompatActivity {

    /**
     * Shared Firebase instance; signInWithCredential uses it to exchange the SMS credential for a
     * signed-in user.
     */
    FirebaseAuth auth;
    /**
     * Both patterns require exactly ten characters starting with 07; for example, 0781234567
     * matches this one. isPhoneValid accepts a number that matches either pattern; they are the
     * ones RegisterOriginal and LoginActivity check the same number against.
     */
    Pattern mtnPhonePattern = Pattern.compile("^07[7-8]\\d{7}$");
    /**
     * For example, 0751234567 matches this pattern.
     */
    Pattern airtelPhonePattern = Pattern.compile("^07[0|5]\\d{7}$");
    /**
     * Rewritten by isPhoneValid and by phoneWatcher on every edit.
     */
    private String phoneNumber;
    /**
     * Stays null until onCodeSent stores the id that Firebase returns; verifyEnteredCode passes it
     * to PhoneAuthProvider.getCredential.
     */
    String verificationId;
    /**
     * Snapshot of the number taken when send is tapped; sendVerificationCode reads the field again
     * instead of using this.
     */
    private String sentPhoneNumber;

    private SessionManager sessionStore;
    /**
     * Replaced on each button tap; the success, failure and empty-input paths each dismiss the
     * current instance.
     */
    KProgressHUD progressDialog;

    private Button nextButton, sendCodeButton;

    private EditText phoneField;

    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code);

        auth = FirebaseAuth.getInstance();

        sessionStore = new SessionManager(getApplicationContext());

        // Connectivity is checked here and again in onResume, so returning to the screen repeats
        // the prompt.
        new InternetConnectionChecker(this).showNoInternetDialog();

        phoneField = findViewById(R.id.number);
        codeField = findViewById(R.id.code);

        phoneField.addTextChangedListener(phoneWatcher);

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spinner is not cancellable, so it stays up until verifyEnteredCode or the
                // sign-in completion dismisses it.
                progressDialog = KProgressHUD.create(Register_Code.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Verifying ...")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                verifyEnteredCode();
            }

        });

        sendCodeButton = findViewById(R.id.sendcode_button);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An invalid number shows no spinner and sends nothing. A length error relies on
                // the watcher's field error, and a pattern mismatch raises a toast.
                if (isPhoneValid()) {
                    sentPhoneNumber = phoneField.getText().toString();
                    progressDialog = KProgressHUD.create(Register_Code.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Sending Code ...")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    sendVerificationCode();

                }
            }

        });
    }

    /**
     * Checks length before the regexes. "078123456" (9 chars) returns false with no toast, while
     * "0731234567" passes the length test, fails both patterns and gets the warning toast.
     */
    private boolean isPhoneValid() {
        phoneNumber = phoneField.getText().toString();

        if (phoneNumber.length() > 10) {
            return false;
        } else if (phoneNumber.length() < 10) {
            return false;
        } else {

            Matcher MTNMatcher = mtnPhonePattern.matcher(phoneNumber);
            Matcher AirtelMatcher = airtelPhonePattern.matcher(phoneNumber);
            if (!MTNMatcher.matches() && !AirtelMatcher.matches()) {
                Toasty.warning(getApplicationContext(), "Please Enter a Valid Phone Number", Toast.LENGTH_LONG, true).show();
                return false;
            }
        }
        return true;
    }

    PhoneAuthProvider.OnVerificationStateChangedCallbacks
            verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                // Dismisses the send spinner and leaves the number field editable, so the user can
                // correct the number and send again.
                @Override

                public void onVerificationFailed(FirebaseException e) {

                    Toasty.warning(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG, true).show();
                    progressDialog.dismiss();
                }

                @Override
                public void onCodeSent(

                        String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {

                    super.onCodeSent(s, forceResendingToken);

                    Toasty.warning(getApplicationContext(), "Code Sent", Toast.LENGTH_LONG, true).show();
                    //storing the verification id that is sent to the user

                    verificationId = s;
                    // Locks the number field so the number the code was sent to cannot change,
                    // then reveals the code field and the next button.
                    progressDialog.dismiss();
                    nextButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.GONE);
                    phoneField.setEnabled(false);
                    phoneField.setFocusable(false);
                    codeField.setVisibility(View.VISIBLE);
                    codeField.setFocusable(true);
                }

                // Instant or automatic verification does nothing here; the user still has to type
                // the code and tap next.
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {


                }
            };

    /**
     * An empty code sets a field error and dismisses the spinner before any credential is built.
     */
    private void verifyEnteredCode() {
        String code = codeField.getText().toString();
        if (code.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            codeField.requestFocus();
            progressDialog.dismiss();
            return;
        }

        //Creating the credential
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {

        // Passing this scopes the listener to the activity, so the Tasks API removes it when the
        // activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // save the phone and code
                    String phoneNumber = phoneField.getText().toString();
                    String verificationCode = codeField.getText().toString();
                    sessionStore.saveSession(phoneNumber, verificationCode);
                    //verification successful, continue the registration
                    progressDialog.dismiss();
                    Intent intent = new Intent(Register_Code.this, RegisterOriginal.class);
                    // RegisterOriginal receives the local ten-digit form, not the +256 form sent
                    // to Firebase.
                    intent.putExtra("reg_phonenumber", phoneNumber);
                    startActivity(intent);
                    // Finishing removes this screen, so back does not return to code entry after
                    // registration continues.
                    finish();
                } else {
                    //verification unsuccessful.. display an error message
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // An invalid-credentials failure is a wrong code; any other failure shows
                        // its own message.
                        Toasty.warning(getApplicationContext(), "Incorrect Verification Code", Toast.LENGTH_LONG, true).show();
                        progressDialog.dismiss();
                    } else {
                        Toasty.warning(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Repeats the empty and short checks as a guard; when called after isPhoneValid, the text is
     * already ten characters.
     */
    private void sendVerificationCode() {
        String phone = phoneField.getText().toString();
        if (phone.isEmpty()) {
            phoneField.setError("Phone number is required");
            phoneField.requestFocus();
            return;
        }
        if (phone.length() < 10) {
            phoneField.setError("Please enter a valid phone");
            phoneField.requestFocus();
            return;
        }

        // replace the leading 0 with the country code
        phone = "+256" + phone.substring(1);
        // Firebase waits up to 60 seconds and reports back through verificationCallbacks, bound to
        // this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phone,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                Register_Code.this,        // Activity (for callback binding)
                verificationCallbacks);        // OnVerificationStateChangedCallbacks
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
            // Only length is checked here: more than ten characters or fewer than ten sets an
            // error, and the pattern check waits for isPhoneValid.
            phoneNumber = arg0.toString();
            if (phoneNumber.length() > 10) {
                phoneField.setError("Number cannot be greater than 10 digits");
            } else if (phoneNumber.length() < 10) {
                phoneField.setError("Enter your Active and Valid Phone number eg 0789771122");
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        new InternetConnectionChecker(this).showNoInternetDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
