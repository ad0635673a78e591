/*
 * Connects MoPub's interstitial custom-event lifecycle to a HyprMX placement. loadInterstitial
 * checks the context and server extras, then stores the MoPub listener, a weak reference to the
 * Activity and the placement name. On the UI thread it either loads the placement at once or
 * initializes the SDK first and loads from the completion callback. This object is registered as
 * the placement's listener, so HyprMX load and display events come back here and are passed on to
 * the stored MoPub listener. showInterstitial and every callback read that shared state, so they
 * depend on loadInterstitial having run first.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Mopub custom event for HyprMarketplace.
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class HyprMXInterstitial extends CustomEventInterstitial implements PlacementListener {

    private static final String TAG = "HyprMXInterstitial";

    // Required in serverExtras: without it the load fails with ADAPTER_CONFIGURATION_ERROR.
    public static final String DISTRIBUTOR_ID_KEY = "distributorID";
    public static final String PLACEMENT_NAME_KEY = "placementName";
    // Read from localExtras, not serverExtras, and used only when its value is a String.
    public static final String USER_ID_KEY = "userId";

    // Assigned only in loadInterstitial after the Activity check; the callbacks and
    // showInterstitial dereference it without a null check.
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    // Held weakly so the adapter does not keep the Activity alive; showInterstitial reports
    // NETWORK_INVALID_STATE once it has been collected.
    private WeakReference<Activity> activityWeakReference;
    // Used when serverExtras has no placementName entry; a value set by an earlier load on the
    // same instance carries over.
    private String placementName = "Interstitial";

    @Override
    protected void loadInterstitial(
            Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras
    ) {
        // A non-Activity context fails before any state is stored, so the failure goes straight to
        // the listener passed in.
        if (!(context instanceof Activity)) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mCustomEventInterstitialListener = customEventInterstitialListener;
        final Activity activity = (Activity) context;
        activityWeakReference = new WeakReference<>(activity);

        if (serverExtras.containsKey(PLACEMENT_NAME_KEY)) {
            placementName = serverExtras.get(PLACEMENT_NAME_KEY);
        }

        if (serverExtras.containsKey(DISTRIBUTOR_ID_KEY)) {
            final String distributorId = serverExtras.get(DISTRIBUTOR_ID_KEY);

            // Generate or use MoPub Publisher User ID
            final String userId;
            // Any non-String value, or no value at all, falls back to getHyprMXUserId.
            Object mopubPublisherUserId = localExtras.get(USER_ID_KEY);
            if (mopubPublisherUserId instanceof String) {
                userId = HyprMXUtils.setUserID((String) mopubPublisherUserId, activityWeakReference.get());
            } else {
                userId = HyprMXUtils.getHyprMXUserId(activityWeakReference.get());
            }

            // SDK calls run through runOnUiThread, while a missing distributor ID is reported on
            // the calling thread.
            HyprMXUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // When initialization is complete, the load starts at once. Otherwise (still
                    // running, failed or never ran) initialize is called again and the load starts
                    // from its completion callback.
                    switch (HyprMX.INSTANCE.getInitializationState()) {
                        case INITIALIZATION_COMPLETE:
                            // setPlacementListener returns the placement, so loadAd is chained;
                            // its result arrives through onAdAvailable or onAdNotAvailable.
                            HyprMX.INSTANCE.getPlacement(placementName).setPlacementListener(HyprMXInterstitial.this).loadAd();
                            break;
                        case INITIALIZING:
                            Log.d(TAG, "HyprMarketplace waiting for initialization complete before loadAd is triggered.");
                        case INITIALIZATION_FAILED:
                        case NOT_INITIALIZED:
                            HyprMX.INSTANCE.initialize(
                                    activity,
                                    distributorId,
                                    userId,
                                    HyprMXUtils.getConsentStatusFromMoPub(),
                                    new HyprMXIf.HyprMXInitializationListener() {
                                        @Override
                                        public void initializationComplete() {
                                            Log.i(TAG, "HyprMarketplace initialization complete.");
                                            // placementName is read when this callback fires, not
                                            // when initialize was called.
                                            HyprMX.INSTANCE.getPlacement(placementName).setPlacementListener(HyprMXInterstitial.this).loadAd();
                                        }

                                        @Override
                                        public void initializationFailed() {
                                            Log.i(TAG, "HyprMarketplace initialization failed.");
                                            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                                        }
                                    }
                            );
                            // Runs after each initialize call in this switch, including the retry
                            // after a failed initialization.
                            HyprMXUtils.subscribeConsentStatusChangeListener();
                            break;
                    }
                }
            });
        } else {
            // The placement name may already have been replaced at this point, even though the
            // load fails.
            Log.i(TAG, "custom data configurable on the mopub website is invalid");
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        HyprMXUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Activity is only checked for presence; it is not passed to showAd.
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
                    return;
                }
                Placement placement = HyprMX.INSTANCE.getPlacement(placementName);
                // With no loaded ad, the show attempt is reported as NETWORK_NO_FILL instead.
                if (placement.isAdAvailable()) {
                    placement.showAd();
                } else {
                    mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    // Nothing is cleared here; the stored listener and Activity reference stay in place.
    @Override
    protected void onInvalidate() {
    }

    @Override
    public void onAdStarted(Placement placement) {
        // The start of playback is reported to MoPub as the interstitial being shown.
        mCustomEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void onAdClosed(Placement placement, boolean finished) {
        // The finished flag is ignored, so a dismissal is reported whether or not the ad played to
        // the end.
        mCustomEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void onAdDisplayError(Placement placement, HyprMXErrors hyprMXErrors) {
        // Every HyprMX display error maps to INTERNAL_ERROR; the error detail is not passed on.
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void onAdAvailable(Placement placement) {
        Log.d(TAG, "HyprMarketplace interstitial ad has been successfully loaded.");
        mCustomEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void onAdNotAvailable(Placement placement) {
        Log.d(TAG, "HyprMarketplace interstitial ad has been successfully loaded.");
        // An unavailable ad after a load is reported as NETWORK_NO_FILL.
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }
}
