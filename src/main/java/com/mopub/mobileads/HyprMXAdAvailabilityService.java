/*
 * Tracks whether an ad is ready for one HyprMX placement and whether a previously ready ad has
 * since expired. hasVideoAvailable asks the placement on the UI thread, blocks for the answer and
 * folds it into three flags, while setAdAvailable and setAdDisplayed let callers change the same
 * flags between checks. The static wrappers log and time each HyprMX call and return null or false
 * when the HyprMX SDK is disabled.
 */
package com.mopub.mobileads;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.placement.Placement;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class HyprMXAdAvailabilityService {

    private boolean adDisplaying;
    private boolean isAdAvailable;
    /**
     * Set when a ready ad disappears while none is being shown; cleared once an ad is ready again.
     */
    private boolean adExpired;
    private String placementName;

    HyprMXAdAvailabilityService(String placementName) {
        this.adDisplaying = false;
        this.isAdAvailable = false;
        this.adExpired = false;
        this.placementName = placementName;
    }

    HyprMXRewardedVideo.HasVideoAvailableResult hasVideoAvailable() {
        final FutureTask<Boolean> futureTask = hasVideoAvailableTask();

        // The placement query runs on the UI thread while this thread waits in get(); a failed or
        // interrupted wait counts as no ad.
        HyprMXUtils.runOnUiThread(futureTask);

        boolean adAvailable = false;
        try {
            adAvailable = futureTask.get();
        } catch (final ExecutionException | InterruptedException e) {
            //swallow exception
        }

        // Example: isAdAvailable was true, adDisplaying is false and the new answer is false, so
        // adExpired becomes true. If adDisplaying is true, the same drop leaves adExpired
        // unchanged.
        if (adAvailable) {
            adExpired = false;
        } else if (isAdAvailable && !adDisplaying) {
            adExpired = true;
        }

        isAdAvailable = adAvailable;

        return new HyprMXRewardedVideo.HasVideoAvailableResult(isAdAvailable, adExpired);
    }

    void setAdAvailable(boolean isAdAvailable) {
        this.isAdAvailable = isAdAvailable;
    }

    /**
     * While true, hasVideoAvailable does not mark a vanished ad as expired.
     */
    void setAdDisplayed(boolean adDisplaying) {
        this.adDisplaying = adDisplaying;
    }

    private FutureTask<Boolean> hasVideoAvailableTask() {
        return new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // When HyprMX is disabled, the instance and placement wrappers return null, and
                // the availability wrapper returns false without touching the placement, provided
                // the enabled state does not change between the three calls.
                return safedk_Placement_isAdAvailable_3fe063552fc2afcd5c196ec400590d64(safedk_HyprMX_getPlacement_c64b04aca6be29b3660cd0b41ba98f3d(safedk_getSField_HyprMX_INSTANCE_4b16d466e507d8693a22fd9eeda025cc(),
                        placementName));
            }
        });
    }

    public static Placement safedk_HyprMX_getPlacement_c64b04aca6be29b3660cd0b41ba98f3d(HyprMX hyprMX, String placementName) {
        Logger.d("HyprMX|SafeDK: Call> Lcom/hyprmx/android/sdk/core/HyprMX;->getPlacement(Ljava/lang/String;)Lcom/hyprmx/android/sdk/placement/Placement;");
        if (!DexBridge.isSDKEnabled("com.hyprmx")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.hyprmx",
                "Lcom/hyprmx/android/sdk/core/HyprMX;->getPlacement(Ljava/lang/String;)Lcom/hyprmx/android/sdk/placement/Placement;");
        Placement placement = hyprMX.getPlacement(placementName);
        instance.stopMeasure("Lcom/hyprmx/android/sdk/core/HyprMX;->getPlacement(Ljava/lang/String;)Lcom/hyprmx/android/sdk/placement/Placement;");
        return placement;
    }

    public static boolean safedk_Placement_isAdAvailable_3fe063552fc2afcd5c196ec400590d64(Placement placement) {
        Logger.d("HyprMX|SafeDK: Call> Lcom/hyprmx/android/sdk/placement/Placement;->isAdAvailable()Z");
        if (!DexBridge.isSDKEnabled("com.hyprmx")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.hyprmx", "Lcom/hyprmx/android/sdk/placement/Placement;->isAdAvailable()Z");
        boolean adAvailable = placement.isAdAvailable();
        instance.stopMeasure("Lcom/hyprmx/android/sdk/placement/Placement;->isAdAvailable()Z");
        return adAvailable;
    }

    public static HyprMX safedk_getSField_HyprMX_INSTANCE_4b16d466e507d8693a22fd9eeda025cc() {
        Logger.d("HyprMX|SafeDK: SField> Lcom/hyprmx/android/sdk/core/HyprMX;->INSTANCE:Lcom/hyprmx/android/sdk/core/HyprMX;");
        if (!DexBridge.isSDKEnabled("com.hyprmx")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.hyprmx",
                "Lcom/hyprmx/android/sdk/core/HyprMX;->INSTANCE:Lcom/hyprmx/android/sdk/core/HyprMX;");
        HyprMX hyprMX = HyprMX.INSTANCE;
        instance.stopMeasure("Lcom/hyprmx/android/sdk/core/HyprMX;->INSTANCE:Lcom/hyprmx/android/sdk/core/HyprMX;");
        return hyprMX;
    }
}
