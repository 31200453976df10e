/*
 * Holds the integer ad-type codes and turns a code or a network name into the text used in log
 * lines.
 */
package com.appodeal.ads;

import android.text.TextUtils;

/**
 * The ad types, and the names that logs show for ad types and networks.
 */
public final class DisplayNames {
    public static final int BANNER = 1;
    public static final int INTERSTITIAL = 2;
    public static final int REWARDED_VIDEO = 3;
    public static final int NATIVE = 4;

    private DisplayNames() {
    }

    /**
     * An unknown code falls back to the number itself, so 7 gives "7".
     */
    public static String ofAdType(int adType) {
        switch (adType) {
            case BANNER:
                return "Banner";
            case INTERSTITIAL:
                return "Interstitial";
            case REWARDED_VIDEO:
                return "Rewarded video";
            case NATIVE:
                return "Native";
            default:
                return String.valueOf(adType);
        }
    }

    /**
     * Upper-cases only the first character, so "mynetwork" becomes "Mynetwork". Null and empty
     * input come back unchanged, since TextUtils.isEmpty covers both.
     */
    public static String ofNetwork(String network) {
        if (TextUtils.isEmpty(network)) {
            return network;
        }
        return Character.toUpperCase(network.charAt(0)) + network.substring(1);
    }
}
