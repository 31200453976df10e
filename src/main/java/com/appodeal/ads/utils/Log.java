/*
 * Writes all cache logging under one Android tag: throwables as warnings and events as debug
 * lines.
 */
package com.appodeal.ads.utils;

public class Log {
    private static final String TAG = "AdCache";

    public static void log(Throwable throwable) {
        android.util.Log.w(TAG, throwable);
    }

    /**
     * Writes one debug line "key [event]: message".
     */
    public static void log(String key, String event, String message) {
        // For example, ("Interstitial", "Network Error", "Mynetwork - 500") gives "Interstitial
        // [Network Error]: Mynetwork - 500".
        android.util.Log.d(TAG, String.format("%s [%s]: %s", key, event, message));
    }
}
