// Stand-in for com.toptoche.searchablespinner:searchablespinnerlibrary's SearchableSpinner (a Spinner
// whose list opens in a searchable dialog). Here it is a plain Spinner: the title becomes the prompt and
// the positive button's word is kept; only the members the app calls.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {

    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setPrompt(title);
    }

    /**
     * The word is shown nowhere in this stub; the library puts it on its dialog's button.
     */
    public void setPositiveButton(String text) {
        positiveButton = text;
    }
}
