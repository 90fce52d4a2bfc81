/*
 * Checks that OutcomeEventParams.toJson writes weight and timestamp only when they are positive.
 * It also checks that a source's parts are nested under "sources" and that any null part is left
 * out. Robolectric's runner supplies a working org.json on the JVM.
 */
package com.onesignal.outcomes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutcomeEventParamsTest {

    @Test
    public void toJsonWritesWeightAndTimestampOnlyWhenPositiveAndNestsTheSources() throws Exception {
        // Only the direct part carries data, and only notification ids, so the in-app message ids
        // and the indirect part must be absent rather than written.
        OutcomeSource source = new OutcomeSource(new OutcomeSourceBody(new JSONArray().put("n1"), null), null);
        JSONObject full = new OutcomeEventParams("purchase", source, 2.5f, 1700L).toJson();
        assertEquals("purchase", full.getString("id"));
        assertEquals(2.5, full.getDouble("weight"), 0.001);
        assertEquals(1700L, full.getLong("timestamp"));
        JSONObject direct = full.getJSONObject("sources").getJSONObject("direct");
        assertEquals("n1", direct.getJSONArray("notification_ids").getString(0));
        assertFalse(direct.has("in_app_message_ids"));
        assertFalse(full.getJSONObject("sources").has("indirect"));

        // A weight of 0 and the constructor without a timestamp give the bare case.
        JSONObject bare = new OutcomeEventParams("open", null, 0f).toJson();
        assertFalse(bare.has("weight"));
        assertFalse(bare.has("timestamp"));
        assertFalse(bare.has("sources"));
    }
}
