/*
 * Runs one load of an interstitial cache from start to end under Robolectric and prints each step.
 * A subclass supplies the key check and ad type, and a test ad records its own destruction. run()
 * opens the cache, registers two requests, starts loading, caches and compares ads, finishes one
 * ad, ends the load and prints the stats.
 */
package com.appodeal.ads;

import android.support.annotation.NonNull;

import com.appodeal.ads.filter.AdFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The caller's part, as the rest of the SDK plays it: run with `mvn -q test -Dtest=AdCacheExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheExample {
    /**
     * A cache for interstitials; a request key is valid when it is not blank.
     */
    static class ExampleCache extends AdCache<ExampleAd> {
        ExampleCache(AdRequestParams params) {
            super(params);
        }

        @Override
        boolean isKeyValid(@NonNull String key) {
            // A whitespace-only key such as " " counts as invalid.
            return !key.trim().isEmpty();
        }

        @Override
        public int getAdType() {
            return DisplayNames.INTERSTITIAL;
        }
    }

    /**
     * Stands in for a network's ad.
     */
    static class ExampleAd extends AdObject {
        boolean destroyed;

        /**
         * With no placement keys the varargs become an empty list, so hasPlacementKeys() is false
         * for such an ad.
         */
        ExampleAd(AdRequestTracker tracker, double priority, String... placementKeys) {
            super(tracker, priority, Arrays.asList(placementKeys));
        }

        @Override
        public void destroy() {
            destroyed = true;
            System.out.println("destroyed the ad of " + getId());
        }
    }

    @Test
    public void run() {
        // Sends the android.util.Log output Robolectric captures to stdout, so the cache's log
        // lines print among the println output.
        ShadowLog.stream = System.out;
        ExampleCache cache = new ExampleCache(new AdRequestParams("app-key", false, false));
        System.out.println("needsReload: " + cache.needsReload());

        AdRequestTracker first = new AdRequestTracker("request-1", "mynetwork");
        AdRequestTracker second = new AdRequestTracker("request-2", "othernetwork");
        cache.addRequest(first);
        cache.addRequest(second);
        AdCallbacks<ExampleAd, ExampleCache, AdRequestParams> callbacks =
                (event, tracker, ad) -> System.out.println(event + ": " + tracker.getId());
        cache.setLoadingState(callbacks, true);

        ExampleAd low = new ExampleAd(first, 1, "default");
        ExampleAd high = new ExampleAd(second, 2, "default");
        ExampleAd plain = new ExampleAd(first, 1.5);
        cache.cacheAd(low);
        cache.cacheAd(high);
        // Passes any priority of 1 or more, whatever the filter type.
        AdFilter filter = (filterType, priority) -> priority >= 1;
        System.out.println("isAdAllowed(low): " + cache.isAdAllowed(low, filter, 0));
        System.out.println("selectBestAd: " + cache.selectBestAd(plain).getPriority());
        System.out.println("getAdByKey(default): " + cache.getAdByKey("default").getPriority());

        cache.onAdFinished(plain);
        // plain shares first's tracker, so onAdFinished(plain) has already ended request-1. Ending
        // the load should therefore cancel only request-2, printing "Cancel: request-2".
        cache.setLoadingState(callbacks, false);
        System.out.println("stats: " + cache.createStats().build());
        // Expected to log "Interstitial [Network Error]: Mynetwork - (404) not found".
        cache.logErrorWithValue(first, "not found", 404);
    }
}
