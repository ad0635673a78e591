/*
 * Checks the HyprMX interstitial adapter against the HyprMX and MoPub classes on the test
 * classpath. Each listener callback is recorded as a string in one list, and every test compares
 * that list in order. The tests cover configuration failures, how the user id and consent reach
 * HyprMX at initialisation, reuse of a generated user id, the show sequence, a load during
 * initialisation, and how the availability service tells an expired ad from a displayed one.
 * HyprMX.INSTANCE is a singleton, which is why the initialising test puts its state back in a
 * finally block.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.safedk.android.SafeDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HyprMXInterstitialTest {

    /**
     * Failures are stored by their MoPubErrorCode name, so the asserted lists mix event words with
     * error names.
     */
    private final List<String> events = new ArrayList<>();
    private final CustomEventInterstitial.CustomEventInterstitialListener listener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
                public void onInterstitialLoaded() { events.add("loaded"); }
                public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add(errorCode.name()); }
                public void onInterstitialShown() { events.add("shown"); }
                public void onInterstitialDismissed() { events.add("dismissed"); }
            };

    /**
     * The server extras always name distributor 1000 and placement test; only the context and
     * local extras vary between calls.
     */
    private void load(HyprMXInterstitial interstitial, Context context, Map<String, Object> localExtras) {
        interstitial.loadInterstitial(context, listener, localExtras,
                Map.of(HyprMXInterstitial.DISTRIBUTOR_ID_KEY, "1000", HyprMXInterstitial.PLACEMENT_NAME_KEY, "test"));
    }

    @Test
    public void loadFailsWithoutAnActivityOrADistributorId() {
        // An Application is not an Activity, and the second call's server extras have no
        // distributor id; each call fails with ADAPTER_CONFIGURATION_ERROR, two failures in all.
        load(new HyprMXInterstitial(), RuntimeEnvironment.getApplication(), Collections.emptyMap());
        new HyprMXInterstitial().loadInterstitial(Robolectric.buildActivity(Activity.class).get(), listener,
                Collections.emptyMap(), Collections.emptyMap());
        assertEquals(List.of("ADAPTER_CONFIGURATION_ERROR", "ADAPTER_CONFIGURATION_ERROR"), events);
    }

    @Test
    public void loadInitialisesHyprMXThenShowsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HyprMXInterstitial interstitial = new HyprMXInterstitial();
        load(interstitial, activity, Map.of(HyprMXInterstitial.USER_ID_KEY, "publisher-7"));
        // The user id from the local extras reaches HyprMX.initialize, and with MoPub consent
        // still UNKNOWN the HyprMX status is CONSENT_STATUS_UNKNOWN.
        assertEquals("publisher-7", HyprMX.INSTANCE.getUserId());
        assertEquals(HyprMX.ConsentStatus.CONSENT_STATUS_UNKNOWN, HyprMX.INSTANCE.getConsentStatus());
        // Granting MoPub consent after the load also changes the HyprMX status, so consent changes
        // made later still reach HyprMX.
        PersonalInfoManager.getInstance().grantConsent();
        assertEquals(HyprMX.ConsentStatus.CONSENT_GIVEN, HyprMX.INSTANCE.getConsentStatus());

        // Clearing hyprmx_prefs removes any stored user id, so the next load without a user id has
        // to make one, and the load after it has to find and reuse that same id.
        activity.getSharedPreferences("hyprmx_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        load(interstitial, activity, Collections.emptyMap());
        String madeId = HyprMXUtils.getHyprMXUserId(activity);
        load(interstitial, activity, Collections.emptyMap());
        assertEquals(madeId, HyprMXUtils.getHyprMXUserId(activity));

        // The three loads left only one ad ready, because Placement keeps a single ready flag. The
        // first show gives shown and then dismissed. The second finds nothing ready and fails with
        // NETWORK_NO_FILL. Calling showAd on the placement directly then reports a display error,
        // which arrives as INTERNAL_ERROR.
        interstitial.showInterstitial();
        interstitial.showInterstitial();
        Placement placement = HyprMX.INSTANCE.getPlacement("test");
        placement.showAd();
        assertEquals(List.of("loaded", "loaded", "loaded", "shown", "dismissed", "NETWORK_NO_FILL", "INTERNAL_ERROR"), events);
    }

    @Test
    public void loadWhileHyprMXIsStillInitialisingStillLoads() throws Exception {
        // Reflection forces HyprMX into INITIALIZING, a state that its initialize never leaves it
        // in. The finally block resets the state to NOT_INITIALIZED because HyprMX.INSTANCE
        // outlives this test.
        Field state = HyprMX.class.getDeclaredField("initializationState");
        state.setAccessible(true);
        state.set(HyprMX.INSTANCE, HyprMX.InitializationState.INITIALIZING);
        try {
            load(new HyprMXInterstitial(), Robolectric.buildActivity(Activity.class).get(), Collections.emptyMap());
            assertEquals(List.of("loaded"), events);
        } finally {
            state.set(HyprMX.INSTANCE, HyprMX.InitializationState.NOT_INITIALIZED);
        }
    }

    @Test
    public void availabilityTellsExpiryApartFromDisplay() {
        HyprMXAdAvailabilityService service = new HyprMXAdAvailabilityService("rewarded");
        // The listener is a proxy that returns null for every callback, so the placement can load
        // and show without an adapter.
        Placement placement = HyprMX.INSTANCE.getPlacement("rewarded").setPlacementListener((PlacementListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PlacementListener.class}, (p, m, a) -> null));
        placement.loadAd();
        assertTrue(service.hasVideoAvailable().isAdAvailable);
        placement.showAd();
        // A show without setAdDisplayed counts the ad as expired, not just gone; after
        // setAdDisplayed(true), the same load and show is not counted as expired.
        HyprMXRewardedVideo.HasVideoAvailableResult gone = service.hasVideoAvailable();
        assertFalse(gone.isAdAvailable);
        assertTrue(gone.adExpired);

        placement.loadAd();
        assertFalse(service.hasVideoAvailable().adExpired);
        service.setAdDisplayed(true);
        placement.showAd();
        assertFalse(service.hasVideoAvailable().adExpired);

        placement.loadAd();
        // Switching com.hyprmx off in SafeDK's settings makes availability false even though
        // loadAd has just made an ad ready.
        RuntimeEnvironment.getApplication().getSharedPreferences(SafeDK.SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("com.hyprmx", false).commit();
        assertFalse(service.hasVideoAvailable().isAdAvailable);
    }
}
