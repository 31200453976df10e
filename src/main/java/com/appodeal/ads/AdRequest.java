package com.appodeal.ads;

import android.support.annotation.Nullable;

/**
 * One request to an ad network.
 */
public class AdRequest {
    private final String id;
    private final String network;
    RequestOutcome outcome;

    public AdRequest(String id, String network) {
        this.id = id;
        this.network = network;
    }

    public String getId() {
        return id;
    }

    public String getNetwork() {
        return network;
    }

    /**
     * Null until the request ends.
     */
    @Nullable
    public RequestOutcome getOutcome() {
        return outcome;
    }
}
