/*
 * Builds the JSON stats of a cache load. create() returns a fresh builder, the setters write
 * load-level fields, addRequest appends per-request entries, and build() hands back the gathered
 * object.
 */
package com.appodeal.ads.stats;

import com.appodeal.ads.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsFactory {
    public static StatsBuilder create() {
        return new StatsBuilder();
    }

    /**
     * Gathers one cache's load stats into a JSONObject.
     */
    public static class StatsBuilder {
        private final JSONObject stats = new JSONObject();
        private final JSONArray requests = new JSONArray();

        StatsBuilder() {
            // The array is put once up front and kept as a reference, so entries added later by
            // addRequest still appear in the built object.
            put("requests", requests);
        }

        public void setLoadStartTime(long time) {
            put("loadStartTime", time);
        }

        public void setLoadEndTime(long time) {
            put("loadEndTime", time);
        }

        public void setAvailable(boolean available) {
            put("available", available);
        }

        public void setCanceled(boolean canceled) {
            put("canceled", canceled);
        }

        public void addRequest(JSONObject request) {
            requests.put(request);
        }

        /**
         * Returns the live object, not a copy, so later setter calls still change what an earlier
         * build() handed out.
         */
        public JSONObject build() {
            return stats;
        }

        /**
         * A JSONException is logged as a warning and swallowed, so a failing put leaves its key
         * unset and the build goes on.
         */
        private void put(String key, Object value) {
            try {
                stats.put(key, value);
            } catch (JSONException e) {
                Log.log(e);
            }
        }
    }
}
