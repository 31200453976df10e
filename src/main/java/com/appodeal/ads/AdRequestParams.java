/*
 * Holds the three values a cache is opened with: the request key and the muted and preserveAds
 * flags, set once in the constructor and only read back through getters.
 */
package com.appodeal.ads;

/**
 * What a cache is opened with.
 */
public class AdRequestParams {
    /**
     * May be null; the tests open a cache with a null key.
     */
    private final String requestKey;
    private final boolean muted;
    private final boolean preserveAds;

    public AdRequestParams(String requestKey, boolean muted, boolean preserveAds) {
        this.requestKey = requestKey;
        this.muted = muted;
        this.preserveAds = preserveAds;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPreserveAds() {
        return preserveAds;
    }
}
