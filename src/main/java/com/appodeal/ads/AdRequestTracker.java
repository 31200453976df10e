/*
 * Extends a network request with a settable outcome and start and end times. The setters are
 * package-private, so only code in this package records them, and toStats turns the tracker into
 * one JSON entry of the load stats.
 */
package com.appodeal.ads;

import com.appodeal.ads.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request as the cache tracks it, with its outcome and times.
 */
public class AdRequestTracker extends AdRequest {
    private long startTime;
    private long endTime;

    public AdRequestTracker(String id, String network) {
        super(id, network);
    }

    void setOutcome(RequestOutcome outcome) {
        this.outcome = outcome;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Builds a fresh object on each call. Unset times are written as 0. A null outcome is passed
     * as null, which org.json's put treats as removing the key, so the entry of an unfinished
     * request has no outcome key.
     */
    JSONObject toStats() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("id", getId());
            stats.put("network", getNetwork());
            stats.put("outcome", outcome != null ? outcome.name() : null);
            stats.put("start", startTime);
            stats.put("end", endTime);
        } catch (JSONException e) {
            Log.log(e);
        }
        return stats;
    }
}
