/*
 * An SDK may post notifications unless its "package:notifications" setting in SafeDK is false.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.SafeDK;

public class NotificationsBridge {

    public static boolean isNotificationsEnabled(String sdkPackage) {
        return SafeDK.isEnabled(sdkPackage + ":notifications");
    }
}
