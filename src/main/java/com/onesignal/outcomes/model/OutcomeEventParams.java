/*
 * Holds one outcome event and builds its JSON: "id" always, "sources" only when a source is set,
 * and "weight" and "timestamp" only when positive, so zero stands for not set. The source JSON
 * comes from OutcomeSource.toJson, which nests OutcomeSourceBody.toJson for each body.
 */
package com.onesignal.outcomes.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class OutcomeEventParams {
    @NonNull
    private String outcomeId;
    /**
     * Boxed, but both constructors fill it from a primitive float, so the unboxing in toJson
     * always sees a value.
     */
    private Float weight;
    @Nullable
    private OutcomeSource outcomeSource;
    private long timestamp;

    public OutcomeEventParams(@NonNull String outcomeId, @Nullable OutcomeSource outcomeSource, float weight) {
        // Timestamp 0 means toJson writes no "timestamp" key until setTimestamp stores a positive
        // value.
        this(outcomeId, outcomeSource, weight, 0);
    }

    public OutcomeEventParams(@NonNull String outcomeId, @Nullable OutcomeSource outcomeSource, float weight, long timestamp) {
        this.outcomeId = outcomeId;
        this.outcomeSource = outcomeSource;
        this.weight = weight;
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", outcomeId);

        if (outcomeSource != null) {
            json.put("sources", outcomeSource.toJson());
        }

        // A weight of 0 or less is left out, e.g. 0.0f gives no "weight" key while 1.5f gives
        // "weight":1.5.
        if (weight > 0)
            json.put("weight", weight);

        if (timestamp > 0)
            json.put("timestamp", timestamp);

        return json;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOutcomeId() {
        return outcomeId;
    }

    public OutcomeSource getOutcomeSource() {
        return outcomeSource;
    }

    public Float getWeight() {
        return weight;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only null bodies count here: a source whose bodies exist but hold empty id arrays returns
     * false.
     */
    public boolean hasNoSource() {
        return outcomeSource == null || (outcomeSource.getDirectBody() == null && outcomeSource.getIndirectBody() == null);
    }

    @Override
    public String toString() {
        return "OSOutcomeEventParams{" +
                "outcomeId='" + outcomeId + '\'' +
                ", outcomeSource=" + outcomeSource +
                ", weight=" + weight +
                ", timestamp=" + timestamp +
                '}';
    }
}
