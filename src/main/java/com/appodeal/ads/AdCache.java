/*
 * Holds the state of one ad load: JSON ad descriptions waiting to be tried, ad objects kept in
 * several lists, a map of cached ads by placement key, the current ad and a set of lifecycle
 * flags. Callers read JSON through the main and secondary lists with peekJsonAd and pollJsonAd,
 * track ad objects as in progress, pending or available, and pick winners by priority with
 * selectBestAd and cacheAd. Request trackers record each network attempt. updateLoadingState
 * closes the open ones as canceled when loading stops, and createStats reports every tracker that
 * has an outcome. Subclasses supply key validation, the ad type and extra stats fields.
 */
package com.appodeal.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.appodeal.ads.filter.AdFilter;
import com.appodeal.ads.stats.StatsFactory;
import com.appodeal.ads.stats.StatsFactory.StatsBuilder;
import com.appodeal.ads.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public abstract class AdCache<AdObjectType extends AdObject> {
    /**
     * The ad lists are copy-on-write, so removeAd can remove from availableAds while iterating it
     * without a ConcurrentModificationException.
     */
    private final List<AdObjectType> availableAds = new CopyOnWriteArrayList<>();

    private final List<AdObjectType> pendingAds = new CopyOnWriteArrayList<>();
    private final List<AdObjectType> inProgressAds = new CopyOnWriteArrayList<>();
    /**
     * Maps each placement key to the highest-priority ad cached for it. One ad may appear under
     * several keys.
     */
    private final Map<String, AdObjectType> adsByPlacement = new HashMap<>();

    @VisibleForTesting
    public List<JSONObject> mainJsonAds = new ArrayList<>();
    @VisibleForTesting
    public List<JSONObject> secondaryJsonAds = new ArrayList<>();
    @VisibleForTesting
    final List<String> loadedNames = new ArrayList<>();

    /**
     * One tracker per network attempt. A tracker with no outcome yet counts as still open.
     */
    private ArrayList<AdRequestTracker> requestTrackers = new ArrayList<>();
    private Long requestTimestamp = null;
    @VisibleForTesting
    long startTimeSeconds = 0;
    private long loadStartTime = 0;
    private long loadEndTime = 0;

    private String mediaKey;
    private String requestKey;
    /**
     * Starts as a fresh random UUID for each cache unless setSessionId replaces it.
     */
    private String sessionId = UUID.randomUUID().toString();

    private boolean validKey;
    private boolean preserveAds;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean loadingStarted = false;
    private boolean wasCanceled = false;
    private boolean precached = false;
    private boolean completed = false;
    private boolean hidden = false;
    private boolean destroyed = false;
    private boolean disabled = false;
    private boolean failed = false;
    private boolean reset = false;
    private boolean closed = false;
    private boolean muted = false;

    private int rank;
    private double price;
    private JSONObject requestJson;
    private JSONObject metadata;
    private AdObjectType currentAd;

    /**
     * Keeps the highest-priority ad offered through selectBestAd until clearCurrentAd resets it.
     */
    private BestAdTracker<AdObjectType> selector = new BestAdTracker<AdObjectType>() {
    };

    @Deprecated
    public AdCache() {
    }

    /**
     * With null params the request key stays null, so validKey is false and isRequestKeyValid
     * reports false.
     */
    public AdCache(@Nullable AdRequestParams adRequestParams) {
        if (adRequestParams != null) {
            setRequestKey(adRequestParams.getRequestKey());
            muted = adRequestParams.isMuted();
            preserveAds = adRequestParams.isPreserveAds();
        }
    }

    private void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
        // The null check runs first because isKeyValid requires a non-null key.
        this.validKey = requestKey != null && isKeyValid(requestKey);

    }

    boolean isRequestKeyValid() {
        return this.validKey;
    }

    abstract boolean isKeyValid(@NonNull String key);

    boolean isPreserveAds() {
        return preserveAds;
    }

    void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    String getMediaKey() {
        return mediaKey;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void setRequestTimestamp(Long requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public Long getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getRequestTimestampText() {
        // Returns "-1" when no timestamp has been set, so callers always get text.
        return requestTimestamp == null ? "-1" : requestTimestamp.toString();
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    JSONObject getRequestJson() {
        return requestJson;
    }

    void setLoadingState(AdCallbacks<AdObjectType, ?, ?> callbacks, boolean isLoading) {
        updateLoadingState(callbacks, isLoading, false);
    }

    /**
     * Acts only on a change of loading state. On false to true it records the start time and
     * clears the canceled mark. On true to false it records the end time, stores isCanceled, and
     * closes every tracker that still has no outcome as Canceled, reporting each one as a "Cancel"
     * request event. Repeated calls with the same state only rewrite loadingStarted.
     */
    void updateLoadingState(AdCallbacks<AdObjectType, ?, ?> callbacks,
                            boolean isLoading,
                            boolean isCanceled) {
        if (!loadingStarted && isLoading) {
            loadStartTime = System.currentTimeMillis();
            wasCanceled = false;
        } else if (loadingStarted && !isLoading) {
            loadEndTime = System.currentTimeMillis();
            wasCanceled = isCanceled;
            for (AdRequestTracker tracker : requestTrackers) {
                if (tracker.getOutcome() == null) {
                    finishRequest(tracker, AdRequestStatus.Canceled);
                    callbacks.onRequestEvent("Cancel", tracker, null);
                }
            }
        }
        loadingStarted = isLoading;
    }

    /**
     * The selector ignores ads that have placement keys. When ads without keys arrive with
     * priorities 3, 5 and 4, the results are 3, 5 and 5. An ad with keys is returned as-is only
     * while no best ad exists yet.
     */
    AdObjectType selectBestAd(AdObjectType ad) {
        selector.offerAd(this, ad);
        return selector.getBestAd() != null ? selector.getBestAd() : ad;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    boolean isLoading() {
        return loading;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * Null ads are ignored, and an ad is added at most once.
     */
    void addAvailableAd(@Nullable AdObjectType ad) {
        if (ad == null) {
            return;
        }
        if (!availableAds.contains(ad)) {
            availableAds.add(ad);
        }
    }

    void removeAvailableAd(@Nullable AdObjectType ad) {
        availableAds.remove(ad);
    }

    void addPendingAd(AdObjectType ad) {
        if (ad == null) {
            return;
        }
        if (!pendingAds.contains(ad)) {
            pendingAds.add(ad);
        }
    }

    /**
     * In-progress ads do not count here.
     */
    boolean hasAds() {
        return !availableAds.isEmpty() || !pendingAds.isEmpty();
    }

    List<AdObjectType> getAvailableAds() {
        return availableAds;
    }

    List<AdObjectType> getPendingAds() {
        return pendingAds;
    }

    void setPrecached(boolean precached) {
        this.precached = precached;
    }

    boolean isPrecached() {
        return precached;
    }

    void setCompleted(boolean completed) {
        this.completed = completed;
    }

    boolean isCompleted() {
        return completed;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    boolean isHidden() {
        return hidden;
    }

    void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    boolean isReset() {
        return reset;
    }

    boolean isClosed() {
        return closed;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    JSONObject getMetadata() {
        return metadata;
    }

    /**
     * Non-null metadata is also appended to the main JSON list, so it becomes a candidate ad.
     */
    void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
        if (metadata != null) {
            addJsonAd(metadata);
        }
    }


    /**
     * Reads from the secondary list when random is true and from the main list otherwise. The
     * entry is removed unless preserveAds is set, and clear empties both lists, also unless
     * preserveAds is set. The position must be within the chosen list, or List.get throws.
     */
    JSONObject pollJsonAd(int position, boolean random, boolean clear) {
        JSONObject result;

        if (random) {
            result = secondaryJsonAds.get(position);
            if (!preserveAds) {
                secondaryJsonAds.remove(position);
            }
        } else {
            result = mainJsonAds.get(position);
            if (!preserveAds) {
                mainJsonAds.remove(position);
            }
        }

        if (clear && !preserveAds) {
            mainJsonAds.clear();
            secondaryJsonAds.clear();
        }

        return result;
    }

    /**
     * Looks without removing. When random is set it prefers the head of the secondary list and
     * falls back to the head of the main list if that gives nothing. Returns null when both lists
     * are empty.
     */
    JSONObject peekJsonAd(boolean random) {
        JSONObject result = null;

        if (random && secondaryJsonAds != null && secondaryJsonAds.size() > 0) {
            result = secondaryJsonAds.get(0);
        }

        if (result == null && mainJsonAds != null && mainJsonAds.size() > 0) {
            result = mainJsonAds.get(0);
        }

        return result;
    }

    /**
     * Replaces both lists with the batch's lists rather than appending to them.
     */
    void loadJsonAds(JsonAdBatch batch) {
        mainJsonAds = batch.getMainAds();
        secondaryJsonAds = batch.getSecondaryAds();
    }

    public List<JSONObject> getMainJsonAds() {
        return mainJsonAds;
    }

    public List<JSONObject> getSecondaryJsonAds() {
        return secondaryJsonAds;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public int getMainJsonCount() {
        return mainJsonAds.size();
    }

    /**
     * Moves work to the front: drops the last main entry and puts json first. An empty main list
     * makes remove(-1) throw.
     */
    void replaceLastJsonAd(JSONObject json) {
        mainJsonAds.remove(mainJsonAds.size() - 1);
        mainJsonAds.add(0, json);
    }

    void addJsonAd(JSONObject json) {
        mainJsonAds.add(json);
    }

    public void removeJsonAds(@Nullable List<JSONObject> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }

        // Removes matching entries from both lists, because a JSON ad may sit in either one.
        mainJsonAds.removeAll(ads);
        secondaryJsonAds.removeAll(ads);
    }

    @Nullable
    JSONObject getJsonAd(int index) {
        // Returns null instead of throwing when index is past the end. A negative index still
        // reaches List.get.
        return index < mainJsonAds.size() ? mainJsonAds.get(index) : null;
    }

    boolean hasMainJsonAds() {
        return !mainJsonAds.isEmpty();
    }

    boolean hasSecondaryJsonAds() {
        return !secondaryJsonAds.isEmpty();
    }

    public int getRank() {
        return rank;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    @Nullable
    public AdObjectType getCurrentAd() {
        return currentAd;
    }

    void setCurrentAd(AdObjectType ad) {
        currentAd = ad;
    }

    void setPrice(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    AdObjectType getAdByKey(String placement) {
        // Falls back to the current ad when placement is null or has no cached ad.
        return placement != null && containsAdKey(placement) ? adsByPlacement.get(placement) : getCurrentAd();
    }

    void selectAdByKey(String placement) {
        setCurrentAd(getAdByKey(placement));
    }

    boolean isCurrentAd(AdObject ad) {
        return ad != null && currentAd != null && currentAd == ad;
    }

    /**
     * Does nothing when there is no current ad, so the loading and loaded flags are reset only
     * when an ad is actually destroyed.
     */
    void clearCurrentAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
            selector.reset();

            loading = false;
            loaded = false;
        }
    }

    public void removeAd(AdRequest request) {
        if (request == null) {
            return;
        }

        // Only the first available ad with a matching id is removed. If none matches, the request
        // is removed from the tracker list instead.
        for (AdObject ad : availableAds) {
            if (ad.getId().equals(request.getId())) {
                availableAds.remove(ad);
                return;
            }
        }

        requestTrackers.remove(request);
    }

    public void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    Map<String, AdObjectType> getAdsByPlacement() {
        return adsByPlacement;
    }

    boolean containsAdKey(String placement) {
        return adsByPlacement.containsKey(placement);
    }

    /**
     * Walks the ad's placement keys in order. The first key with no cached ad allows the ad at
     * once. If the ad cached under a key fails the filter, all of its keys are dropped and the new
     * ad is allowed. If every key already holds an ad that passes, the result is false. An ad with
     * no keys, or any exception, gives true. With keys A and B both cached and valid, the result
     * is false.
     */
    boolean isAdAllowed(@NonNull AdObjectType ad, AdFilter filter, int filterType) {
        boolean allowed = true;
        try {
            if (ad.hasPlacementKeys()) {
                for (int i = 0; i < ad.getPlacementKeys().size(); i++) {
                    String key = ad.getPlacementKeys().get(i);
                    if (!containsAdKey(key)) {
                        return true;
                    }
                    allowed = false;
                    AdObjectType existingAd = adsByPlacement.get(key);
                    if (!filter.isValid(filterType, existingAd.getPriority())) {
                        removeAdsByKey(existingAd.getId());
                        return true;
                    }
                }
            }
            return allowed;
        } catch (Exception ex) {
            Log.log(ex);
            return true;
        }
    }

    /**
     * Removes every placement entry that points at the ad with this id, through the iterator so
     * the map can be changed during the walk.
     */
    void removeAdsByKey(String id) {
        try {
            Iterator<String> itr = adsByPlacement.keySet().iterator();
            while (itr.hasNext()) {
                AdObjectType ad = adsByPlacement.get(itr.next());
                if (ad.getId().equals(id)) {
                    itr.remove();
                }
            }
        } catch (Exception exception) {
            Log.log(exception);
        }
    }

    /**
     * For each of the ad's keys, the ad takes the slot only if the slot is empty or the new
     * priority is strictly higher. A cached priority 5 keeps its key against a new 5 but loses it
     * to a 6.
     */
    void cacheAd(@NonNull AdObjectType ad) {
        try {
            for (int i = 0; i < ad.getPlacementKeys().size(); i++) {
                String key = ad.getPlacementKeys().get(i);
                if (adsByPlacement.get(key) != null) {
                    if (ad.getPriority() > adsByPlacement.get(key).getPriority()) {
                        adsByPlacement.put(key, ad);
                    }
                } else {
                    adsByPlacement.put(key, ad);
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    protected void onAdCached(AdObjectType ad) {
    }

    /**
     * Destroys each cached ad before removing its entry. An ad stored under several keys is
     * destroyed once per key.
     */
    void clearAds() {
        try {
            Iterator<Map.Entry<String, AdObjectType>> iterator = adsByPlacement.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AdObjectType> entry = iterator.next();
                if (entry.getValue() != null) {
                    entry.getValue().destroy();
                }
                iterator.remove();
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    void addInProgressAd(AdObjectType ad) {
        inProgressAds.add(ad);
    }

    void removeInProgressAd(AdObjectType ad) {
        inProgressAds.remove(ad);
    }

    List<AdObjectType> getInProgressAds() {
        return inProgressAds;
    }

    boolean isInProgress(AdObjectType ad) {
        return inProgressAds.contains(ad);
    }

    boolean hasInProgressAds() {
        return !inProgressAds.isEmpty();
    }

    /**
     * Strictly higher only: an in-progress ad of equal priority does not count as better.
     */
    boolean hasBetterInProgressAd(AdObjectType ad) {
        for (AdObject inProgressAd : inProgressAds) {
            if (inProgressAd.getPriority() > ad.getPriority()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecentlyLoading() {
        // Counts as recent while loading started no more than 120000 ms, that is two minutes, ago.
        return loadingStarted && System.currentTimeMillis() - loadStartTime <= 120000;
    }

    /**
     * True while loading or after loading, unless the cache is disabled. isLoadedOnly additionally
     * requires that loading has finished.
     */
    boolean isReadyToShow() {
        return !disabled && (loading || loaded);
    }

    boolean isLoadedOnly() {
        return !disabled && !loading && loaded;
    }

    boolean isMuted() {
        return muted;
    }

    abstract public int getAdType();

    boolean needsReload() {
        // Needs a valid request key to be absent, and then either loading has stopped and is no
        // longer recent, or the cache is disabled.
        return !isRequestKeyValid() && (!loading && !isRecentlyLoading() || disabled);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public int getTotalJsonCount() {
        return mainJsonAds.size() + secondaryJsonAds.size();
    }

    long getStartTimeSeconds() {
        // Zero means unset, so the first call fixes the start time in epoch seconds and later
        // calls return the same value.
        if (startTimeSeconds == 0) {
            startTimeSeconds = System.currentTimeMillis() / 1000;
        }
        return startTimeSeconds;
    }

    void clearIfFinished() {
        // Only a destroyed cache is emptied. It is marked reset, and the current ad and all cached
        // placement ads are destroyed.
        if (destroyed) {
            mainJsonAds.clear();
            secondaryJsonAds.clear();
            inProgressAds.clear();
            availableAds.clear();
            pendingAds.clear();
            requestTrackers.clear();

            reset = true;
            clearCurrentAd();

            clearAds();
        }
    }

    /**
     * Leaves reset, closed, muted, the lists and the current ad untouched.
     */
    void resetState() {
        disabled = false;
        destroyed = false;
        loaded = false;
        loading = false;
        precached = false;
        hidden = false;
        failed = false;
        completed = false;
    }

    void markClosed() {
        closed = true;
    }

    private boolean isAdIdValid(@Nullable AdObjectType ad) {
        // Ads without an id are ignored by the request timing calls below.
        return ad != null && !TextUtils.isEmpty(ad.getId());
    }

    void addRequest(@NonNull AdRequestTracker tracker) {
        requestTrackers.add(tracker);
    }

    void removeRequest(@NonNull AdRequestTracker tracker) {
        requestTrackers.remove(tracker);
    }

    void onAdShowStart(@Nullable AdObjectType ad) {
        if (isAdIdValid(ad)) {
            setRequestStartTime(ad.getRequestTracker());
        }
    }

    private void setRequestStartTime(@NonNull AdRequestTracker tracker) {
        tracker.setStartTime(System.currentTimeMillis());
    }

    private void setRequestEndTime(@NonNull AdRequestTracker tracker) {
        tracker.setEndTime(System.currentTimeMillis());
    }

    void onAdFinished(@Nullable AdObjectType ad) {
        if (isAdIdValid(ad)) {
            markRequestSuccessful(ad.getRequestTracker());
        }
    }

    private void markRequestSuccessful(@NonNull AdRequestTracker tracker) {
        tracker.setOutcome(RequestOutcome.Successful);
        setRequestEndTime(tracker);
    }

    void finishRequest(@NonNull AdRequestTracker tracker, @Nullable AdRequestStatus status) {
        // A null status is recorded as an Exception outcome, and the end time is stamped either
        // way.
        tracker.setOutcome(status != null ? status.getOutcome() : RequestOutcome.Exception);
        setRequestEndTime(tracker);
    }

    StatsBuilder createStats() {
        StatsBuilder stats = StatsFactory.create();
        stats.setLoadStartTime(loadStartTime);
        stats.setLoadEndTime(loadEndTime);
        // The cache counts as available while loading or once loaded, whether or not it is
        // disabled.
        stats.setAvailable(this.loading || loaded);
        stats.setCanceled(wasCanceled);

        // Trackers that are still open are left out. Subclasses then add their own fields through
        // fillStats.
        for (AdRequestTracker tracker : requestTrackers) {
            if (tracker.getOutcome() != null) {
                stats.addRequest(tracker.toStats());
            }
        }

        fillStats(stats);

        return stats;
    }

    protected void fillStats(StatsBuilder statsBuilder) {
    }

    public void logErrorValue(@Nullable AdRequest request, @Nullable Object errorValue) {
        logNetworkError(request, String.valueOf(errorValue));
    }

    public void logErrorWithValue(@Nullable AdRequest request, @Nullable String error, @Nullable Object value) {
        logNetworkError(request, "(" + value + ") " + error);
    }

    /**
     * Nothing is logged for a null request, a request that ended by timeout, or a cache that is
     * closed or disabled. Otherwise the ad type, network and error text are written to the log.
     */
    public void logNetworkError(@Nullable AdRequest request, @Nullable String error) {
        if (request == null) {
            return;
        }

        if (request.getOutcome() == RequestOutcome.TimeOutReached) {
            return;
        }

        if (isClosed() || isDisabled()) {
            return;
        }

        Log.log(DisplayNames.ofAdType(getAdType()), "Network Error", String.format("%s - %s", DisplayNames.ofNetwork(request.getNetwork()), error));
    }
}
