/*
 * Turns a Leanplum push Bundle into a system notification and holds the cloud-messaging provider
 * set from outside. The notification's text is the "lp_message" value and its title is the app's
 * label. It is posted through LeanplumNotificationsBridge under a fresh id.
 */
package com.leanplum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.safedk.android.internal.partials.LeanplumNotificationsBridge;

public class LeanplumPushService {

    private static final String CHANNEL_ID = "leanplum_push";
    private static LeanplumFcmProvider provider;
    /**
     * Pre-incremented on each post, so the first notification gets id 1 and later ones don't
     * replace earlier ones.
     */
    private static int notificationId;

    public static void setCloudMessagingProvider(LeanplumFcmProvider cloudMessagingProvider) {
        provider = cloudMessagingProvider;
    }

    public static LeanplumFcmProvider getCloudMessagingProvider() {
        return provider;
    }

    /**
     * Posts the message of a Leanplum push, titled with the app's label.
     */
    public static void handleNotification(Context context, Bundle message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; it is made on the first call and
            // reused on later ones.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before O the builder takes no channel.
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message.getString("lp_message"))
                .setAutoCancel(true);
        LeanplumNotificationsBridge.notificationManagerNotify(manager, ++notificationId, builder.build());
    }
}
