/*
 * Unit tests pin down the cache's behaviour through ExampleCache. They cover how a cache opens
 * from params and decides it needs a reload, how ending a load cancels open requests, best-ad
 * selection and placement-key ownership, and polling of JSON ads. They also cover ad lists and
 * removal by request, load stats, clearing after destruction, and which network errors get logged.
 * JUnit makes a new instance for each test, so events and ids start empty for every test.
 */
package com.appodeal.ads;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appodeal.ads.AdCacheExample.ExampleAd;
import com.appodeal.ads.AdCacheExample.ExampleCache;
import com.appodeal.ads.filter.AdFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdCacheTest {
    /**
     * Collects each callback as "event id", so a test can assert exactly which events a load
     * fired.
     */
    private final List<String> events = new ArrayList<>();
    private final AdCallbacks<ExampleAd, ExampleCache, AdRequestParams> callbacks =
            (event, tracker, ad) -> events.add(event + " " + tracker.getId());
    private int ids;

    /**
     * Every test cache is opened muted; only the key and the preserve flag vary.
     */
    private static ExampleCache open(String key, boolean preserveAds) {
        return new ExampleCache(new AdRequestParams(key, true, preserveAds));
    }

    private AdRequestTracker tracker() {
        // Post-increment gives request-0, request-1 and so on, in creation order within one test.
        return new AdRequestTracker("request-" + ids++, "mynetwork");
    }

    private ExampleAd ad(double priority, String... placementKeys) {
        return new ExampleAd(tracker(), priority, placementKeys);
    }

    private static JSONArray requests(ExampleCache cache) throws Exception {
        return cache.createStats().build().getJSONArray("requests");
    }

    @Test
    public void opensFromParamsAndAsksForReload() {
        ExampleCache valid = open("key", true);
        assertTrue(valid.isMuted());
        assertTrue(valid.isPreserveAds());
        // A non-blank key with nothing loading needs no reload.
        assertFalse(valid.needsReload());

        // isKeyValid would throw on null.
        assertTrue(open(null, false).needsReload());
        ExampleCache blank = open(" ", false);
        assertTrue(blank.needsReload());
        // Loading suppresses the reload request even for an invalid key.
        blank.setLoading(true);
        assertFalse(blank.needsReload());
        // Disabled wins over loading, so the cache asks for a reload again.
        blank.setDisabled(true);
        assertTrue(blank.needsReload());
        blank.setLoading(false);
        blank.setDisabled(false);
        // Starting a load through setLoadingState suppresses the reload just as setLoading does.
        blank.setLoadingState(callbacks, true);
        assertFalse(blank.needsReload());
    }

    @Test
    public void endingALoadCancelsOpenRequests() throws Exception {
        ExampleCache cache = open("key", false);
        ExampleAd done = ad(1);
        AdRequestTracker open = tracker();
        // done's request is finished below by onAdFinished. open is never finished, so ending the
        // load should cancel it.
        cache.addRequest(done.getRequestTracker());
        cache.addRequest(open);
        assertFalse(cache.isRecentlyLoading());
        // The first start records the load start time. The sleep makes any second stamp differ, so
        // equal values prove that the repeated start did not overwrite it.
        cache.setLoadingState(callbacks, true);
        long start = cache.createStats().build().getLong("loadStartTime");
        Thread.sleep(2);
        cache.setLoadingState(callbacks, true);
        assertEquals(start, cache.createStats().build().getLong("loadStartTime"));
        assertTrue(cache.isRecentlyLoading());

        cache.onAdFinished(done);
        // Ending the load twice must still fire one Cancel event, for open only, and record
        // Canceled for open while done keeps Successful.
        cache.setLoadingState(callbacks, false);
        cache.setLoadingState(callbacks, false);
        assertFalse(cache.isRecentlyLoading());
        assertEquals(singletonList("Cancel " + open.getId()), events);
        assertEquals(RequestOutcome.Successful, done.getRequestTracker().getOutcome());
        assertEquals(RequestOutcome.Canceled, open.getOutcome());
        // Index 1 is open's entry; its end time is stamped at cancellation, after the load start.
        assertTrue(requests(cache).getJSONObject(1).getLong("end") >= start);

        // isReadyToShow holds while loading. isLoadedOnly needs loaded without loading. Disabling
        // turns both off.
        cache.setLoading(true);
        assertTrue(cache.isReadyToShow());
        assertFalse(cache.isLoadedOnly());
        cache.setLoading(false);
        cache.setLoaded(true);
        assertTrue(cache.isLoadedOnly());
        cache.setDisabled(true);
        assertFalse(cache.isReadyToShow());
        assertFalse(cache.isLoadedOnly());
    }

    @Test
    public void selectsTheBestAdOffered() {
        ExampleCache cache = open("key", false);
        ExampleAd low = ad(1);
        ExampleAd high = ad(3);
        // selectBestAd keeps the highest priority seen: it returns the priority-1 ad, then the
        // priority-3 ad, and offering the priority-1 ad again still returns the priority-3 one.
        assertSame(low, cache.selectBestAd(low));
        assertSame(high, cache.selectBestAd(high));
        assertSame(high, cache.selectBestAd(low));
        // An ad with a placement key is passed over even at priority 5, so high stays best.
        assertSame(high, cache.selectBestAd(ad(5, "placement")));

        // An empty anonymous subclass, so only offerAd's inherited logic is tested.
        BestAdTracker<ExampleAd> tracker = new BestAdTracker<ExampleAd>() {
        };
        // With a priority-4 ad in progress, high (3) is refused while another priority-4 ad is
        // accepted. An offer must reach the in-progress priority.
        cache.addInProgressAd(ad(4));
        assertFalse(tracker.offerAd(cache, high));
        assertTrue(tracker.offerAd(cache, ad(4)));

        cache.setCurrentAd(high);
        cache.setLoaded(true);
        // Clearing destroys the current ad, unsets it, drops the loaded flag and resets best-ad
        // selection, so low wins again.
        cache.clearCurrentAd();
        assertTrue(high.destroyed);
        assertNull(cache.getCurrentAd());
        assertFalse(cache.isLoaded());
        assertSame(low, cache.selectBestAd(low));
    }

    @Test
    public void placementKeysGoToTheHigherPriority() {
        ExampleCache cache = open("key", false);
        ExampleAd first = ad(2, "a", "c");
        ExampleAd tie = ad(2, "a");
        ExampleAd better = ad(3, "b");
        // first and tie both carry "a" at priority 2, and the earlier ad keeps the key. better (3)
        // takes "b", and a later priority-2 ad with "b" does not take it back.
        cache.cacheAd(first);
        cache.cacheAd(tie);
        cache.cacheAd(better);
        cache.cacheAd(ad(2, "b"));
        assertSame(first, cache.getAdByKey("a"));
        assertSame(better, cache.getAdByKey("b"));

        // Only priorities above 2.5 pass, and every candidate below has priority 1. A key blocks a
        // candidate only when the ad holding that key passes the filter. "b" is held by better (3)
        // and blocks. "a" is held by a priority-2 ad and does not block. "d" is held by no ad.
        AdFilter filter = (filterType, priority) -> priority > 2.5;
        assertTrue(cache.isAdAllowed(ad(1, "b", "d"), filter, 0));
        assertFalse(cache.isAdAllowed(ad(1, "b"), filter, 0));
        assertTrue(cache.isAdAllowed(ad(1, "a"), filter, 0));
        // Of first's keys "a" and "c", "c" is not found by containsAdKey.
        assertFalse(cache.containsAdKey("c"));
        // A filter that throws is logged as a warning under the AdCache tag, and the ad counts as
        // allowed.
        assertTrue(cache.isAdAllowed(ad(1, "b"), (filterType, priority) -> {
            throw new IllegalStateException("filter failed");
        }, 0));
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("AdCache").get(0).type);

        cache.setCurrentAd(tie);
        // A null key returns the current ad.
        assertSame(tie, cache.getAdByKey(null));
        // Selecting "a", whose holder is already current, leaves tie current; selecting "b"
        // switches to better.
        cache.selectAdByKey("a");
        assertSame(tie, cache.getCurrentAd());
        cache.selectAdByKey("b");
        assertSame(better, cache.getCurrentAd());
        // clearAds destroys the keyed ads and empties the placement map.
        cache.clearAds();
        assertTrue(better.destroyed);
        assertTrue(cache.getAdsByPlacement().isEmpty());
    }

    @Test
    public void jsonAdsArePolledUnlessPreserved() {
        JSONObject a = new JSONObject();
        JSONObject b = new JSONObject();
        JSONObject c = new JSONObject();
        JSONObject secondary = new JSONObject();
        ExampleCache cache = open("key", false);
        // Mutable lists are passed in, rather than the fixed-size asList and the immutable
        // singletonList.
        cache.loadJsonAds(new JsonAdBatch(new ArrayList<>(asList(a, b, c)), new ArrayList<>(singletonList(secondary))));
        // peekJsonAd(false) reads the main list. peekJsonAd(true) prefers the secondary list while
        // it has items, and after the secondary ad is polled it falls back to a.
        assertSame(a, cache.peekJsonAd(false));
        assertSame(secondary, cache.peekJsonAd(true));
        assertSame(secondary, cache.pollJsonAd(0, true, false));
        assertSame(a, cache.peekJsonAd(true));

        JSONObject replacement = new JSONObject();
        // After replaceLastJsonAd the main list reads [replacement, a, b]: c is gone and the new
        // object leads.
        cache.replaceLastJsonAd(replacement);
        assertEquals(asList(replacement, a, b), cache.getMainJsonAds());
        // An index past the end (3 in a list of 3) returns null rather than throwing.
        assertNull(cache.getJsonAd(3));
        // removeJsonAds drops a, and setMetadata appends its object to the end of the main list.
        cache.removeJsonAds(singletonList(a));
        JSONObject metadata = new JSONObject();
        cache.setMetadata(metadata);
        assertEquals(asList(replacement, b, metadata), cache.getMainJsonAds());
        // Index 1 of [replacement, b, metadata] is b, which leaves [replacement, metadata] with a
        // count of 2.
        assertSame(b, cache.pollJsonAd(1, false, false));
        assertEquals(2, cache.getMainJsonCount());
        // With the third argument true, the rest is cleared as well, so even peekJsonAd(true)
        // finds nothing.
        cache.pollJsonAd(0, false, true);
        assertNull(cache.peekJsonAd(true));

        ExampleCache preserving = open("key", true);
        preserving.loadJsonAds(new JsonAdBatch(new ArrayList<>(asList(a, b)), new ArrayList<>(singletonList(secondary))));
        // With preserveAds set, the same kind of call returns b but removes nothing, so a, b and
        // secondary still count as 3.
        assertSame(b, preserving.pollJsonAd(1, false, true));
        assertEquals(3, preserving.getTotalJsonCount());
    }

    @Test
    public void adListsAndRemovalByRequest() throws Exception {
        ExampleCache cache = open("key", false);
        assertFalse(cache.hasAds());
        // A pending ad alone makes hasAds true.
        cache.addPendingAd(ad(1));
        assertTrue(cache.hasAds());
        ExampleAd ad = ad(1);
        // The null and the second add of the same ad are ignored, leaving one entry.
        cache.addAvailableAd(null);
        cache.addAvailableAd(ad);
        cache.addAvailableAd(ad);
        assertEquals(singletonList(ad), cache.getAvailableAds());
        cache.addInProgressAd(ad);
        assertTrue(cache.isInProgress(ad));
        cache.removeInProgressAd(ad);
        assertFalse(cache.hasInProgressAds());

        AdRequestTracker other = tracker();
        cache.addRequest(ad.getRequestTracker());
        cache.addRequest(other);
        cache.finishRequest(ad.getRequestTracker(), null);
        cache.finishRequest(other, null);
        // removeAd matches by request id. A fresh AdRequest with ad's id removes ad from the
        // available list, while both request entries stay in the stats.
        cache.removeAd(new AdRequest(ad.getId(), "mynetwork"));
        assertTrue(cache.getAvailableAds().isEmpty());
        assertEquals(2, requests(cache).length());
        // Removing by other's tracker drops its request entry, leaving only ad's.
        cache.removeAd(other);
        assertEquals(1, requests(cache).length());
        assertEquals(ad.getId(), requests(cache).getJSONObject(0).getString("id"));
    }

    @Test
    public void statsReportEndedRequests() throws Exception {
        ExampleCache cache = open("key", false);
        // With no request made yet, the timestamp text is "-1".
        assertEquals("-1", cache.getRequestTimestampText());
        ExampleAd shown = ad(1);
        AdRequestTracker failed = tracker();
        cache.addRequest(shown.getRequestTracker());
        cache.addRequest(failed);
        // This third request is never finished, so the stats hold only the two ended ones.
        cache.addRequest(tracker());
        cache.setLoadingState(callbacks, true);
        cache.onAdShowStart(shown);
        cache.onAdFinished(shown);
        // Finishing a request with no ad records the Exception outcome.
        cache.finishRequest(failed, null);
        // Loaded makes available true even while disabled. While the load is open, canceled stays
        // false and loadEndTime stays 0.
        cache.setLoaded(true);
        cache.setDisabled(true);

        JSONObject stats = cache.createStats().build();
        assertTrue(stats.getLong("loadStartTime") > 0);
        assertEquals(0, stats.getLong("loadEndTime"));
        assertTrue(stats.getBoolean("available"));
        assertFalse(stats.getBoolean("canceled"));
        JSONArray requests = stats.getJSONArray("requests");
        assertEquals(2, requests.length());
        JSONObject successful = requests.getJSONObject(0);
        assertEquals("Successful", successful.getString("outcome"));
        assertTrue(successful.getLong("start") >= stats.getLong("loadStartTime"));
        assertTrue(successful.getLong("end") >= successful.getLong("start"));
        assertEquals("Exception", requests.getJSONObject(1).getString("outcome"));

        // Ending the load with the third flag true marks it canceled and stamps the end time.
        cache.updateLoadingState(callbacks, false, true);
        stats = cache.createStats().build();
        assertTrue(stats.getBoolean("canceled"));
        assertTrue(stats.getLong("loadEndTime") >= stats.getLong("loadStartTime"));
    }

    @Test
    public void clearsOnlyOnceDestroyed() throws Exception {
        ExampleCache cache = open("key", false);
        ExampleAd current = ad(1);
        ExampleAd placed = ad(1, "a");
        cache.addJsonAd(new JSONObject());
        cache.addAvailableAd(current);
        cache.addInProgressAd(current);
        cache.addRequest(current.getRequestTracker());
        cache.finishRequest(current.getRequestTracker(), null);
        cache.setCurrentAd(current);
        cache.cacheAd(placed);
        // Before destruction, clearIfFinished keeps everything and the cache is not reset.
        cache.clearIfFinished();
        assertTrue(cache.hasAds());
        assertFalse(cache.isReset());

        cache.setDestroyed(true);
        // Once destroyed, it empties the ad lists, JSON ads and request entries, destroys the
        // current and keyed ads, and marks the cache reset.
        cache.clearIfFinished();
        assertFalse(cache.hasAds());
        assertFalse(cache.hasInProgressAds());
        assertEquals(0, cache.getTotalJsonCount());
        assertEquals(0, requests(cache).length());
        assertTrue(cache.isReset());
        assertTrue(current.destroyed);
        assertNull(cache.getCurrentAd());
        assertTrue(placed.destroyed);

        cache.markClosed();
        cache.setDisabled(true);
        cache.setLoaded(true);
        // resetState clears the destroyed, disabled and loaded flags but keeps closed, reset and
        // the muted param.
        cache.resetState();
        assertFalse(cache.isDestroyed());
        assertFalse(cache.isDisabled());
        assertFalse(cache.isLoaded());
        assertTrue(cache.isReset());
        assertTrue(cache.isClosed());
        assertTrue(cache.isMuted());
    }

    @Test
    public void logsNetworkErrorsOfOpenCaches() {
        ExampleCache cache = open("key", false);
        AdRequestTracker request = tracker();
        // Only these first two calls should produce lines. With a message the value is wrapped, as
        // in "(404) not found"; without one the value stands alone.
        cache.logErrorWithValue(request, "not found", 404);
        cache.logErrorValue(request, 500);
        // No line is expected for a null tracker, a timed-out request, a closed cache or a
        // disabled one.
        cache.logNetworkError(null, "no request");
        AdRequestTracker timedOut = tracker();
        timedOut.setOutcome(RequestOutcome.TimeOutReached);
        cache.logNetworkError(timedOut, "timed out");
        ExampleCache closed = open("key", false);
        closed.markClosed();
        closed.logNetworkError(request, "closed");
        ExampleCache disabled = open("key", false);
        disabled.setDisabled(true);
        disabled.logNetworkError(request, "disabled");

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdCache")) {
            lines.add(item.msg);
        }
        // The ad type appears by name and the network name capitalized, as DisplayNames produces
        // them.
        assertEquals(asList("Interstitial [Network Error]: Mynetwork - (404) not found",
                "Interstitial [Network Error]: Mynetwork - 500"), lines);
    }
}
