/*
 * Pairs an optional direct and an optional indirect OutcomeSourceBody and writes each present one
 * under "direct" or "indirect"; with both null, toJson returns an empty object.
 */
package com.onesignal.outcomes.model;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class OutcomeSource {
    @Nullable
    private OutcomeSourceBody directBody;
    @Nullable
    private OutcomeSourceBody indirectBody;

    public OutcomeSource(@Nullable OutcomeSourceBody directBody, @Nullable OutcomeSourceBody indirectBody) {
        this.directBody = directBody;
        this.indirectBody = indirectBody;
    }

    /**
     * Returns this so setDirectBody and setIndirectBody can be chained.
     */
    public OutcomeSource setDirectBody(@Nullable OutcomeSourceBody directBody) {
        this.directBody = directBody;
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // A null body is skipped rather than written, which matches the null checks in
        // OutcomeEventParams.hasNoSource.
        if (directBody != null) {
            json.put("direct", directBody.toJson());
        }

        if (indirectBody != null) {
            json.put("indirect", indirectBody.toJson());
        }

        return json;
    }

    public OutcomeSource setIndirectBody(@Nullable OutcomeSourceBody indirectBody) {
        this.indirectBody = indirectBody;
        return this;
    }

    public OutcomeSourceBody getDirectBody() {
        return directBody;
    }

    public OutcomeSourceBody getIndirectBody() {
        return indirectBody;
    }

    @Override
    public String toString() {
        return "OSOutcomeSource{" +
                "directBody=" + directBody +
                ", indirectBody=" + indirectBody +
                '}';
    }
}
