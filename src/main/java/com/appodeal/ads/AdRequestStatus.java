package com.appodeal.ads;

/**
 * How a request ended, and the outcome it is recorded with.
 */
public enum AdRequestStatus {
    Canceled(RequestOutcome.Canceled);

    private final RequestOutcome outcome;

    AdRequestStatus(RequestOutcome outcome) {
        this.outcome = outcome;
    }

    public RequestOutcome getOutcome() {
        return outcome;
    }
}
