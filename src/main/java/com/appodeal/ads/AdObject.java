package com.appodeal.ads;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * One loaded ad. Releasing the network's ad in destroy() is the concrete ad's part.
 */
public abstract class AdObject {
    private final AdRequestTracker requestTracker;
    private final double priority;
    private final List<String> placementKeys;

    public AdObject(@NonNull AdRequestTracker requestTracker, double priority, List<String> placementKeys) {
        this.requestTracker = requestTracker;
        this.priority = priority;
        this.placementKeys = placementKeys;
    }

    /**
     * The id of the request that loaded this ad.
     */
    public String getId() {
        return requestTracker.getId();
    }

    public double getPriority() {
        return priority;
    }

    public boolean hasPlacementKeys() {
        return placementKeys != null && !placementKeys.isEmpty();
    }

    public List<String> getPlacementKeys() {
        return placementKeys;
    }

    public AdRequestTracker getRequestTracker() {
        return requestTracker;
    }

    public abstract void destroy();
}
