/*
 * Links MoPub's HyprMX adapter to the HyprMX SDK. It runs work on the main thread and keeps a
 * per-install user id in app preferences. It also translates MoPub's consent status into HyprMX's,
 * both on demand and on each later change through one shared listener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.core.HyprMX;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.UUID;

class HyprMXUtils {

    private static final String PREFERENCES = "hyprmx_prefs";
    private static final String USER_ID_KEY = "hyprmx_user_id";

    /**
     * A single static listener, so each subscription passes the same object; only the new status
     * is translated and forwarded.
     */
    private static final PersonalInfoManager.ConsentStatusChangeListener CONSENT_FORWARDER =
            (oldStatus, newStatus) -> HyprMX.INSTANCE.setConsentStatus(toHyprMX(newStatus));

    /**
     * Runs at once on the main thread, else posts to it.
     */
    static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable finishes before this returns; from any other thread it
        // runs later, after the call has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Stores the publisher's user id for later loads and returns it.
     */
    static String setUserID(String userId, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(USER_ID_KEY, userId).apply();
        return userId;
    }

    /**
     * The stored user id, or one made now and stored.
     */
    static String getHyprMXUserId(Context context) {
        String userId = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(USER_ID_KEY, null);
        // On first use a random UUID is made and stored, so later calls return that same id.
        return userId != null ? userId : setUserID(UUID.randomUUID().toString(), context);
    }

    static HyprMX.ConsentStatus getConsentStatusFromMoPub() {
        return toHyprMX(PersonalInfoManager.getInstance().getPersonalInfoConsentStatus());
    }

    /**
     * MoPub's later consent changes reach HyprMX; subscribing again changes nothing.
     */
    static void subscribeConsentStatusChangeListener() {
        PersonalInfoManager.getInstance().subscribeConsentStatusChangeListener(CONSENT_FORWARDER);
    }

    private static HyprMX.ConsentStatus toHyprMX(PersonalInfoManager.ConsentStatus status) {
        switch (status) {
            case EXPLICIT_YES:
                return HyprMX.ConsentStatus.CONSENT_GIVEN;
            case EXPLICIT_NO:
                return HyprMX.ConsentStatus.CONSENT_DECLINED;
            // Every status other than EXPLICIT_YES or EXPLICIT_NO maps to unknown.
            default:
                return HyprMX.ConsentStatus.CONSENT_STATUS_UNKNOWN;
        }
    }
}
