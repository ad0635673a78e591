/*
 * Drives LeanplumPushFirebaseMessagingService under Robolectric and checks it against SafeDK's
 * switches. Creation sets Leanplum's context unless Leanplum is off. A new token is stored and
 * registered unless Leanplum's network is off. Only Leanplum messages become notifications, and
 * only while notifications are on. Each switch is a false value written to SafeDK's settings file,
 * which is where SafeDK.isEnabled reads it.
 */
package com.leanplum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.api.LeanplumApiServer;
import com.safedk.android.SafeDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeanplumPushFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit() makes the switch take effect before the next step of the test.
     */
    private void switchOff(String key) {
        app.getSharedPreferences(SafeDK.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
    }

    private LeanplumPushFirebaseMessagingService createService() {
        return Robolectric.buildService(LeanplumPushFirebaseMessagingService.class).create().get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void createSetsLeanplumsContextOrStopsWhileLeanplumIsOff() {
        // Cleared first, so the assertion below shows that creating the service set the context.
        Leanplum.setApplicationContext(null);
        assertFalse(shadowOf(createService()).isStoppedBySelf());
        assertSame(app, Leanplum.getContext());

        switchOff("com.leanplum");
        // With Leanplum off, the service is expected to stop itself during creation.
        assertTrue(shadowOf(createService()).isStoppedBySelf());
    }

    @Test
    public void newTokenIsStoredAndRegisteredUnlessTheNetworkIsOff() throws Exception {
        LeanplumApiServer api = new LeanplumApiServer();
        try {
            // Points registration at the test server, so its recorded tokens show what was posted.
            Leanplum.setApiUrl(api.url());
            createService().onNewToken("token-1");
            assertEquals("token-1", app.getSharedPreferences(LeanplumFcmProvider.PREFERENCES, Context.MODE_PRIVATE)
                    .getString(LeanplumFcmProvider.TOKEN_KEY, null));
            assertEquals(List.of("token-1"), api.tokens());

            switchOff("com.leanplum:network");
            createService().onNewToken("token-2");
            // The server still holds only the first token: with the network off, the second token
            // is expected not to be registered.
            assertEquals(List.of("token-1"), api.tokens());
        } finally {
            api.stop();
        }
    }

    @Test
    public void onlyLeanplumMessagesBecomeNotificationsWhileNotificationsAreOn() {
        LeanplumPushFirebaseMessagingService service = createService();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("lp_message", "Hello")));
        // A message without "lp_message" is expected to add no notification.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "x")));
        assertEquals(1, notifications().size());
        assertEquals("Hello", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The title is expected to be the app's label.
        assertEquals("PCH World", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        switchOff("com.leanplum:notifications");
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("lp_message", "Again")));
        assertEquals(1, notifications().size());
    }
}
