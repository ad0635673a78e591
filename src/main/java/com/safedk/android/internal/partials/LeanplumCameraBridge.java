/*
 * Stands in for Context.startActivity for the com.leanplum SDK: the intent starts only if camera
 * access is enabled for that SDK or the intent is not a camera action, and is otherwise dropped.
 */
package com.safedk.android.internal.partials;

import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

public class LeanplumCameraBridge {
    public static void activityStartActivity(Context instance, Intent intent) {
        Logger.d("LeanplumCamera|SafeDK: Partial-Camera> Lcom/safedk/android/internal/partials/LeanplumCameraBridge;->activityStartActivity(Landroid/content/Context;Landroid/content/Intent;)V");

        if (CameraBridge.isCameraEnabled("com.leanplum") || !CameraBridge.isIntentCameraAction(intent)) {
            instance.startActivity(intent);
        }
    }
}
