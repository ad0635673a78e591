// Stand-in for HyprMX's SDK: what a placement tells its listener.
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public interface PlacementListener {
    void onAdStarted(Placement placement);

    void onAdClosed(Placement placement, boolean finished);

    void onAdDisplayError(Placement placement, HyprMXErrors hyprMXErrors);

    void onAdAvailable(Placement placement);

    void onAdNotAvailable(Placement placement);
}
