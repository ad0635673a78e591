/*
 * Decides whether an SDK may use the camera, keyed "package:camera" in SafeDK's settings, and
 * whether an Intent asks for a camera capture.
 */
package com.safedk.android.internal.partials;

import android.content.Intent;
import android.provider.MediaStore;

import com.safedk.android.SafeDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CameraBridge {

    private static final Set<String> CAMERA_ACTIONS = new HashSet<>(Arrays.asList(
            MediaStore.ACTION_IMAGE_CAPTURE,
            MediaStore.ACTION_IMAGE_CAPTURE_SECURE,
            MediaStore.ACTION_VIDEO_CAPTURE,
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE,
            MediaStore.INTENT_ACTION_VIDEO_CAMERA));

    public static boolean isCameraEnabled(String sdkPackage) {
        return SafeDK.isEnabled(sdkPackage + ":camera");
    }

    public static boolean isIntentCameraAction(Intent intent) {
        // An Intent with no action matches nothing, since the set holds only the six MediaStore
        // actions.
        return CAMERA_ACTIONS.contains(intent.getAction());
    }
}
