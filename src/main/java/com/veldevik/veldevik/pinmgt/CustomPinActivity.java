package com.veldevik.veldevik.pinmgt;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.Reset_Pin1;

import g.a.a.a.a_2;
import g.a.a.a.b_2;

/**
 * PIN entry screen built on the library's AppLockActivity, with its own layout, dialog and label
 * text.
 */
public class CustomPinActivity extends AppLockActivity {

    @Override
    public void g() {

        // Builds and shows a dialog that can lead to Reset_Pin1. Closing it by touching outside is
        // disabled.
        Resources resources = getResources();
        b_2.a_2 builder = new b_2.a_2(this, resources.getString(R.string.activity_dialog_title), resources.getString(R.string.activity_dialog_accept));
        builder.a(resources.getString(R.string.activity_dialog_content));
        builder.b(resources.getString(R.string.activity_dialog_decline));
        builder.b(false);
        builder.a(Typeface.SANS_SERIF);
        builder.a(resources.getColor(R.color.darkgreen));
        builder.b(resources.getColor(R.color.light_blue_500));
        builder.c(false);
        builder.a(a_2.a_3.CENTER);
        builder.b(a_2.a_3.CENTER);
        builder.a(false);
        // getDimension returns pixels as a float and the cast truncates, so 18.7 px becomes 18.
        builder.c((int) resources.getDimension(R.dimen.activity_dialog_title_size));
        builder.d((int) resources.getDimension(R.dimen.activity_dialog_content_size));
        builder.e((int) resources.getDimension(R.dimen.activity_dialog_positive_button_size));
        builder.f((int) resources.getDimension(R.dimen.activity_dialog_negative_button_size));
        final b_2 dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background keeps the system dialog frame from drawing behind the
        // dialog's own layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.a(new b_2.b_3() {

            @Override
            public void a() {
                // CLEAR_TOP removes any activities above an existing Reset_Pin1 in the task, and
                // finish() keeps this screen from staying underneath.
                Intent intent = new Intent(CustomPinActivity.this, Reset_Pin1.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            // The second callback does nothing, so this screen stays in place.
            @Override
            public void b() {
            }
        });
        dialog.show();
    }

    @Override
    public void c(int i) {

    }

    @Override
    public void b(int i) {

    }

    @Override
    public int l() {
        return 5;
    }

    @Override
    public int k() {
        return R.layout.activity_pin_code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set by super.onCreate, since this class never calls setContentView,
        // so the step label can only be looked up after it.
        super.onCreate(savedInstanceState);
        TextView step = (TextView) findViewById(R.id.pin_code_step_textview);
        step.setText("Please enter your PIN");

    }

    @Override
    protected void onResume() {
        // The fingerprint views are looked up and hidden on every resume, after the base class's
        // onResume has run.
        super.onResume();
        //Initialize fingerprint elements here
        g_4 = (ImageView) findViewById(R.id.pin_code_fingerprint_imageview);
        h = (TextView) findViewById(R.id.pin_code_fingerprint_textview);
        g_4.setVisibility(View.GONE);
        h.setVisibility(View.GONE);
    }

}
