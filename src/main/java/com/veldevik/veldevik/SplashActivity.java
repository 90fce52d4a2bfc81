/*
 * Shows the splash layout, fades in the logo and slides up the slogan, then after
 * splashDelayMillis opens MainActivity and closes itself.
 */
package com.veldevik.veldevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.veldevik.veldevik.activities.MainActivity;

public class SplashActivity extends Activity {

    // splash screen delay by 3 seconds
    private static int splashDelayMillis = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.montserrat_light);
        TextView pp_slogan_text = findViewById(R.id.textViewpp_slogan);
        pp_slogan_text.setTypeface(typeface);
        // The 500 ms logo fade and the 2000 ms slogan fade both end before the 3000 ms hand-off.
        YoYo.with(Techniques.FadeIn)
                .duration(500)
                .playOn(findViewById(R.id.logo));
        YoYo.with(Techniques.FadeInUp)
                .duration(2000)
                .playOn(findViewById(R.id.textViewpp_slogan));

        // Handler() binds to the looper of the calling thread, here the main thread, so the
        // Runnable can start the next activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // here we will navigate to new activity after the certain time is reached
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // finish removes the splash from the back stack, so Back from MainActivity doesn't
                // return here.
                finish();
            }
        }, splashDelayMillis);
    }
}
