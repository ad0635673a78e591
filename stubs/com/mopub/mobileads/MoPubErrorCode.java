// Stand-in for MoPub's SDK: the errors an adapter reports.
package com.mopub.mobileads;

/**
 * Only four codes here, unlike MoPub's enum, which defines many more.
 */
public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_INVALID_STATE,
    NETWORK_NO_FILL,
    INTERNAL_ERROR
}
