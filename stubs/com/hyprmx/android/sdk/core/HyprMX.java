// Stand-in for HyprMX's SDK (an ad service, not rebuilt): initialisation completes at once and
// keeps the user id and consent it was given; placements are kept by name.
package com.hyprmx.android.sdk.core;

import android.content.Context;

import com.hyprmx.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

public class HyprMX {

    public static final HyprMX INSTANCE = new HyprMX();

    public enum InitializationState { NOT_INITIALIZED, INITIALIZING, INITIALIZATION_COMPLETE, INITIALIZATION_FAILED }

    public enum ConsentStatus { CONSENT_STATUS_UNKNOWN, CONSENT_GIVEN, CONSENT_DECLINED }

    private final Map<String, Placement> placements = new HashMap<>();
    private InitializationState initializationState = InitializationState.NOT_INITIALIZED;
    private String userId;
    private ConsentStatus consentStatus;

    public InitializationState getInitializationState() {
        return initializationState;
    }

    /**
     * This initialise completes at once and calls initializationComplete before returning; the
     * HyprMX SDK itself finishes initialising asynchronously and reports completion later.
     */
    public void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
            HyprMXIf.HyprMXInitializationListener listener) {
        this.userId = userId;
        this.consentStatus = consentStatus;
        initializationState = InitializationState.INITIALIZATION_COMPLETE;
        listener.initializationComplete();
    }

    public Placement getPlacement(String placementName) {
        return placements.computeIfAbsent(placementName, name -> new Placement());
    }

    public String getUserId() {
        return userId;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
