// Stand-in for HyprMX's SDK: why an ad could not be shown.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    DISPLAY_ERROR
}
