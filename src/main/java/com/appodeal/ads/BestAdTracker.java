package com.appodeal.ads;

import android.support.annotation.NonNull;

/**
 * Tracks the highest-priority ad offered since the last reset.
 */
abstract class BestAdTracker<AdObjectType extends AdObject> {
    private AdObjectType bestAd;

    boolean offerAd(@NonNull AdCache<AdObjectType> adCache, @NonNull AdObjectType ad) {
        // Ads with placement keys are not tracked and are always accepted.
        if (ad.hasPlacementKeys()) {
            return true;
        }

        // Keep the ad with the highest priority offered so far
        if (bestAd == null || bestAd.getPriority() < ad.getPriority()) {
            bestAd = ad;
        }

        // False when an in-progress ad has a higher priority
        return !adCache.hasBetterInProgressAd(ad);
    }

    public void reset() {
        bestAd = null;
    }

    public AdObjectType getBestAd() {
        return bestAd;
    }
}
