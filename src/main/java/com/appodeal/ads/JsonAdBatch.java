/*
 * Pairs the main and secondary lists of JSON ad descriptions from one load, keeping the given
 * lists by reference.
 */
package com.appodeal.ads;

import org.json.JSONObject;

import java.util.List;

/**
 * The JSON ads of one load.
 */
public class JsonAdBatch {
    private final List<JSONObject> mainAds;
    private final List<JSONObject> secondaryAds;

    public JsonAdBatch(List<JSONObject> mainAds, List<JSONObject> secondaryAds) {
        this.mainAds = mainAds;
        this.secondaryAds = secondaryAds;
    }

    public List<JSONObject> getMainAds() {
        return mainAds;
    }

    public List<JSONObject> getSecondaryAds() {
        return secondaryAds;
    }
}
