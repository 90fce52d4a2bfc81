/*
 * Base activity that gives subclasses the action bar height in pixels, read from the actionBarSize
 * theme attribute.
 */
package com.veldevik.veldevik.activities;

import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.veldevik.veldevik.R;

public abstract class BaseActivity extends AppCompatActivity {


    /**
     * Gets the action bar size
     * @return action bar size
     */
    protected int getActionBarSize() {
        int actionBarHeight;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        // Calculate ActionBar height
        TypedArray a = obtainStyledAttributes(tv.data, actionBarSizeAttr);
        // Index 0 is actionBarSize; -1 comes back when it can't be resolved to a dimension.
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

}
