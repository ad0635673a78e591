/*
 * An SDK's file access is on unless its "package:files" setting is false.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.SafeDK;

public class FilesBridge {

    public static boolean isFilesEnabled(String sdkPackage) {
        return SafeDK.isEnabled(sdkPackage + ":files");
    }
}
