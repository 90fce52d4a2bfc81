/*
 * Drives the language_translator screen through its list and its spinner and checks the greeting
 * text, the stored language and navigation. Choosing from the list should finish the screen and
 * open MainActivity, and the choice should still hold on the next start. Choosing from the spinner
 * changes the language in place, and the spinner's first, placeholder entry must do nothing.
 */
package com.veldevik.veldevik.activities;

import static com.veldevik.veldevik.activities.LoginActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldevik.veldevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LanguageTranslatorTest {

    @Test
    public void lugandaChosenFromTheListHoldsOnTheNextStart() {
        language_translator screen = Robolectric.buildActivity(language_translator.class).setup().get();
        ListView list = screen.findViewById(R.id.lvlanguages);
        // The position is looked up by name, so a reordered array does not break the test; indexOf
        // returns -1 if the name is missing.
        int luganda = Arrays.asList(screen.getResources().getStringArray(R.array.language_option)).indexOf("Luganda");
        // The list item's view is built from the adapter, so the click runs the same listener a
        // real tap would.
        list.performItemClick(list.getAdapter().getView(luganda, null, list), luganda, luganda);

        assertEquals("Tukusanyukidde ku Veldevik", text(screen));
        assertTrue(screen.isFinishing());
        assertNotNull(started(screen, MainActivity.class));
        // A fresh MainActivity shows "Luganda Set", which shows the choice was stored and read
        // again on start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Luganda Set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerIgnoresItsPlaceholderAndSetsTheLanguageNamed() {
        language_translator screen = Robolectric.buildActivity(language_translator.class).setup().get();
        // Running the looper delivers the spinner's initial selection; landing on the placeholder
        // must neither finish the screen nor start MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertNull(started(screen, MainActivity.class));

        Spinner spinner = screen.findViewById(R.id.spLanguage);
        int french = Arrays.asList(screen.getResources().getStringArray(R.array.language_spinner_option)).indexOf("French");
        // Choosing French stores "fr" and changes the greeting, but it keeps the user on this
        // screen.
        spinner.setSelection(french);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", LanguageHelper.getLanguage(screen));
        assertEquals("Bienvenue sur Veldevik", text(screen));
        assertFalse(screen.isFinishing());
        assertNull(started(screen, MainActivity.class));

        // Position 1 is expected to give the English greeting.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome to Veldevik", text(screen));
    }

    private static String text(language_translator screen) {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }
}
