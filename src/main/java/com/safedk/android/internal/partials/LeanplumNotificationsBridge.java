/*
 * Posts a notification through NotificationManager.notify only when
 * NotificationsBridge.isNotificationsEnabled allows "com.leanplum"; otherwise the call is dropped
 * without any error reaching the caller.
 */
package com.safedk.android.internal.partials;

import android.app.Notification;
import android.app.NotificationManager;

import com.safedk.android.utils.Logger;

public class LeanplumNotificationsBridge {
    public LeanplumNotificationsBridge() {
    }

    public static void notificationManagerNotify(NotificationManager targetInstance, int id, Notification notification) {
        Logger.d("LeanplumNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/LeanplumNotificationsBridge;->notificationManagerNotify(Landroid/app/NotificationManager;ILandroid/app/Notification;)V");
        // A refused notification is not queued, so a later enable does not replay it.
        if(NotificationsBridge.isNotificationsEnabled("com.leanplum")) {
            targetInstance.notify(id, notification);
        }
    }
}
