/*
 * The four ways a tracked request can end, written into request stats by name.
 */
package com.appodeal.ads;

public enum RequestOutcome {
    Successful,
    Canceled,
    TimeOutReached,
    Exception
}
