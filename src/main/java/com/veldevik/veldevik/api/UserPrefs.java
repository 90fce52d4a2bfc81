/*
 * Static helpers that save and read the signed-in user's login name, names, email and logged-in
 * flag in the app's default SharedPreferences. Each save writes one key and commits synchronously;
 * each getter falls back to an empty string, or to false for the logged-in flag, when nothing was
 * saved. Several savers take a LoginActivity rather than a Context, so only that activity can call
 * them.
 */
package com.veldevik.veldevik.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldevik.veldevik.activities.LoginActivity;

public class UserPrefs {

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // save the login name
    public static void saveLoginName(Context context, String loginName) {

        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();

        editor.putString("login_name", loginName);
        // commit writes before returning; its boolean result is not checked.
        editor.commit();
    }

    // save the first name
    public static void saveFirstName(LoginActivity loginActivity, String firstName) {
        SharedPreferences.Editor editor = getDefaultPrefs(loginActivity).edit();

        editor.putString("user_first_name", firstName);
        editor.commit();
    }

    // save the logged-in status
    public static void saveLoggedInStatus(LoginActivity loginActivity, boolean loggedIn) {
        SharedPreferences.Editor editor = getDefaultPrefs(loginActivity).edit();

        editor.putBoolean("logged_in_status", loggedIn);
        editor.commit();
    }

    // check if logged in
    public static Boolean isLoggedIn(Context context){
        SharedPreferences prefs = getDefaultPrefs(context);

        // False until saveLoggedInStatus has stored a value, so a fresh install reads as logged
        // out.
        return prefs.getBoolean("logged_in_status", false);
    }

    public static void saveEmail(LoginActivity loginActivity, String email) {
        // save the email
        SharedPreferences.Editor editor = getDefaultPrefs(loginActivity).edit();

        editor.putString("user_email", email);
        editor.commit();
    }

    // get the first name
    public static String getFirstName(Context context) {

        SharedPreferences prefs = getDefaultPrefs(context);

        // Returns "" when no name was saved, e.g. before LoginActivity has handled a user detail
        // reply.
        return prefs.getString("user_first_name", "");
    }

    // save the user's last name
    public static void saveLastName(LoginActivity loginActivity, String lastName) {
        SharedPreferences.Editor editor = getDefaultPrefs(loginActivity).edit();

        editor.putString("user_last_name", lastName);
        editor.commit();
    }
    public static String getEmail(Context context) {

        SharedPreferences prefs = getDefaultPrefs(context);

        return prefs.getString("user_email", "");
    }

    // get the last name
    public static String getLastName(Context context) {

        SharedPreferences prefs = getDefaultPrefs(context);

        return prefs.getString("user_last_name", "");
    }

    // get the login name
    public static String getLoginName(Context context) {

        SharedPreferences prefs = getDefaultPrefs(context);

        // "login_name" holds the phone text as typed, saved before the 256 prefix rewrite.
        return prefs.getString("login_name", "");
    }
}
