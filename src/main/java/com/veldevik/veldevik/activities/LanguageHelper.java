/*
 * Stores a chosen language code in its own private preferences file and builds contexts whose
 * resources use it. onAttach reads the code through getLanguage and passes it to setLocale, which
 * writes the choice back, sets the process-wide default Locale and returns a context built from a
 * copied configuration. An activity's resources follow the choice only when its attachBaseContext
 * is routed through onAttach.
 */
package com.veldevik.veldevik.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the language the user chose and gives contexts whose resources are in it. The choice is
 * stored in its own preferences file, so it holds on the next start (and through a logout, which
 * clears the default preferences).
 */
public class LanguageHelper {

    private static final String PREFS_NAME = "language";
    private static final String SELECTED_LANGUAGE = "selected_language";

    /**
     * Wraps an activity's base context in the chosen language (call from attachBaseContext).
     */
    public static Context onAttach(Context context) {
        // Because setLocale also stores the code, the first attach saves the device language as
        // the choice, and later changes of device language no longer apply.
        return setLocale(context, getLanguage(context));
    }

    /**
     * The chosen language code, or the device's language when none was chosen yet; never null.
     */
    public static String getLanguage(Context context) {
        return prefs(context).getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Keeps the language code as the choice and returns a context whose resources are in it.
     */
    public static Context setLocale(Context context, String language) {
        // commit writes synchronously, so the choice is on disk before the new context is
        // returned.
        prefs(context).edit().putString(SELECTED_LANGUAGE, language).commit();

        Locale locale = new Locale(language);
        // This changes the default for the whole process, so SimpleDateFormat and other
        // locale-sensitive code created without a Locale also follows the choice.
        Locale.setDefault(locale);
        // The current configuration is copied so that only the locale differs and the existing
        // resources are left as they were.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
