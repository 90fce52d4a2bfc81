/*
 * Holds the notification ids and in-app message ids of one outcome source as JSON arrays and
 * writes them under "notification_ids" and "in_app_message_ids". The no-argument constructor
 * starts both as empty arrays, while the other constructor and the setters accept null.
 */
package com.onesignal.outcomes.model;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutcomeSourceBody {

    @Nullable
    private JSONArray notificationIds;
    @Nullable
    private JSONArray inAppMessageIds;

    public OutcomeSourceBody() {
        this(new JSONArray(), new JSONArray());
    }

    public OutcomeSourceBody(@Nullable JSONArray notificationIds, @Nullable JSONArray inAppMessageIds) {
        this.notificationIds = notificationIds;
        this.inAppMessageIds = inAppMessageIds;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes the key when the value is null, so a null array is left out of
        // the JSON while an empty one is written as [].
        json.put("notification_ids", notificationIds);
        json.put("in_app_message_ids", inAppMessageIds);
        return json;
    }

    public void setNotificationIds(@Nullable JSONArray notificationIds) {
        this.notificationIds = notificationIds;
    }

    @Nullable
    public JSONArray getNotificationIds() {
        return notificationIds;
    }

    public void setInAppMessageIds(@Nullable JSONArray inAppMessageIds) {
        this.inAppMessageIds = inAppMessageIds;
    }

    @Nullable
    public JSONArray getInAppMessageIds() {
        return inAppMessageIds;
    }

    @Override
    public String toString() {
        return "OSOutcomeSourceBody{" +
                "notificationIds=" + notificationIds +
                ", inAppMessagesIds=" + inAppMessageIds +
                '}';
    }
}
