package com.mopub.mobileads;

/**
 * HyprMX's rewarded video for MoPub; here only its answer to whether a video can be shown.
 */
class HyprMXRewardedVideo {

    /**
     * Two separate flags, so a caller can tell an expired ad from a missing one.
     */
    static class HasVideoAvailableResult {
        final boolean isAdAvailable;
        final boolean adExpired;

        HasVideoAvailableResult(boolean isAdAvailable, boolean adExpired) {
            this.isAdAvailable = isAdAvailable;
            this.adExpired = adExpired;
        }
    }
}
