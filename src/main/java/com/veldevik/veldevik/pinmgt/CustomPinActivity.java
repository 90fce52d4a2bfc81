/*
 * Customizes the PIN library's lock screen: it asks for a five-digit PIN, supplies its own layout
 * and step text, hides the fingerprint prompt and replaces the forgot-PIN prompt with a styled
 * dialog. Confirming that dialog leaves the lock screen for the PIN reset screen, while declining
 * keeps the user on the PIN screen. The failure and success callbacks add nothing here.
 */
package com.veldevik.veldevik.pinmgt;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.Reset_Pin1;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomDialog;

public class CustomPinActivity extends AppLockActivity {

    /**
     * Called by the lock screen when the user asks for help with a forgotten PIN; every text,
     * color and size comes from app resources.
     */
    @Override
    public void showForgotDialog() {

        Resources resources = getResources();
        CustomDialog.Builder builder = new CustomDialog.Builder(this, resources.getString(R.string.activity_dialog_title), resources.getString(R.string.activity_dialog_accept));
        builder.content(resources.getString(R.string.activity_dialog_content));
        builder.negativeText(resources.getString(R.string.activity_dialog_decline));
        builder.darkTheme(false);
        builder.typeface(Typeface.SANS_SERIF);
        builder.positiveColor(resources.getColor(R.color.darkgreen));
        builder.negativeColor(resources.getColor(R.color.light_blue_500));
        builder.rightToLeft(false);
        builder.titleAlignment(BaseDialog.Alignment.CENTER);
        builder.buttonAlignment(BaseDialog.Alignment.CENTER);
        builder.setButtonStacking(false);
        // getDimension returns a density-scaled pixel size as a float; the cast drops the fraction
        // before the builder gets it.
        builder.titleTextSize((int) resources.getDimension(R.dimen.activity_dialog_title_size));
        builder.contentTextSize((int) resources.getDimension(R.dimen.activity_dialog_content_size));
        builder.positiveButtonTextSize((int) resources.getDimension(R.dimen.activity_dialog_positive_button_size));
        builder.negativeButtonTextSize((int) resources.getDimension(R.dimen.activity_dialog_negative_button_size));
        final CustomDialog dialog = builder.build();
        // A tap beside the dialog does not close it, so it is closed through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        // Clears the window's default background so only the dialog's own drawn content shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setClickListener(new CustomDialog.ClickListener() {

            @Override
            public void onConfirmClick() {
                Intent intent = new Intent(CustomPinActivity.this, Reset_Pin1.class);
                // CLEAR_TOP closes any screens above an existing reset screen in the task, and
                // finish() removes this lock screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            // Declining does nothing further here; the user stays on the PIN screen.
            @Override
            public void onCancelClick() {
            }
        });
        dialog.show();
    }

    @Override
    public void onPinFailure(int attempts) {

    }

    @Override
    public void onPinSuccess(int attempts) {

    }

    @Override
    public int getPinLength() {
        // Number of digits the lock screen asks for.
        return 5;
    }

    @Override
    public int getContentView() {
        // The library shows this layout; the views looked up in onCreate and onResume must exist
        // in it.
        return R.layout.activity_pin_code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate so the layout is already in place when the step label's
        // text is replaced.
        TextView step = findViewById(R.id.pin_code_step_textview);
        step.setText("Please enter your PIN");

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Initialize fingerprint elements here
        mFingerprintImageView = findViewById(R.id.pin_code_fingerprint_imageview);
        mFingerprintTextView = findViewById(R.id.pin_code_fingerprint_textview);
        // Both fingerprint views are hidden on every resume, so the screen offers PIN entry only.
        mFingerprintImageView.setVisibility(View.GONE);
        mFingerprintTextView.setVisibility(View.GONE);
    }

}
