// Stand-in for OneSignal's push service SDK (a push service is not rebuilt here): it keeps the
// start settings, the tags and the external user id the app hands it, and sends nothing.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface OSExternalUserIdUpdateCompletionHandler {
        void onComplete(JSONObject results);
    }

    static final JSONObject tags = new JSONObject();
    static String externalUserId;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTags(JSONObject keyValues) {
        try {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, keyValues.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void setExternalUserId(String externalId, OSExternalUserIdUpdateCompletionHandler handler) {
        // The handler is never called in this stub, unlike OneSignal, which calls onComplete once
        // the server answers.
        externalUserId = externalId;
    }

    public static class Builder {
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        boolean unsubscribeWhenNotificationsAreDisabled;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        /**
         * Starts nothing here; the builder's settings are only kept.
         */
        public void init() {
        }
    }
}
