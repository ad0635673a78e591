// Stand-in for HyprMX's SDK (no ads are served): a load makes one ad ready, a show starts and
// closes it and uses it up, and a show with no ad ready is a display error.
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public class Placement {

    private PlacementListener listener;
    private boolean adReady;

    public Placement setPlacementListener(PlacementListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The ad is ready at once here; HyprMX loads ads asynchronously.
     */
    public void loadAd() {
        adReady = true;
        if (listener != null) {
            listener.onAdAvailable(this);
        }
    }

    public boolean isAdAvailable() {
        return adReady;
    }

    public void showAd() {
        if (!adReady) {
            listener.onAdDisplayError(this, HyprMXErrors.DISPLAY_ERROR);
            return;
        }
        adReady = false;
        listener.onAdStarted(this);
        listener.onAdClosed(this, true);
    }
}
