package com.appodeal.ads.filter;

/**
 * Handed in by the caller: whether an ad of a priority passes the filter of a type.
 */
public interface AdFilter {
    boolean isValid(int filterType, double priority);
}
