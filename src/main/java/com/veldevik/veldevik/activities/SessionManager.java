/*
 * Stores the verified state, number and code in the private "UserSessionPref" preferences file.
 */
package com.veldevik.veldevik.activities;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    int privateMode = Context.MODE_PRIVATE;
    Context context;

    public SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("UserSessionPref", privateMode);
        // One editor is created per manager and reused by every save.
        editor = prefs.edit();
    }

    /**
     * Marks the user as verified and stores the number and code
     */

    public void saveSession(String number, String pin) {
        editor.putBoolean("IsVerified", true);
        editor.putString("number", number);
        editor.putString("code", pin);

        // commit writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write is not reported.
        editor.commit();
    }

}
