package com.appodeal.ads;

/**
 * Handed in by the caller; the cache reports request events through it.
 */
public interface AdCallbacks<AdObjectType extends AdObject,
        AdCacheType extends AdCache<AdObjectType>,
        AdRequestParamsType extends AdRequestParams> {
    void onRequestEvent(String event, AdRequestTracker tracker, AdObjectType ad);
}
