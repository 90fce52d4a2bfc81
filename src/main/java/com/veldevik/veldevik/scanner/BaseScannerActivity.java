/*
 * Gives the scanner screens a shared toolbar and up navigation. A subclass calls initLayout after
 * setContentView, since it looks up R.id.toolbar in the current layout, and the home button then
 * finishes the activity instead of navigating to a parent.
 */
package com.veldevik.veldevik.scanner;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veldevik.veldevik.R;

/** Base of the scanner screens: their layout's toolbar becomes the action bar, with "up" closing the screen. */
public class BaseScannerActivity extends AppCompatActivity {

    public void initLayout() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
