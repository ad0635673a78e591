package com.leanplum.internal;

public class Util {

    /**
     * Logs an error of the SDK's own, so that it never reaches the app.
     */
    public static void handleException(Throwable t) {
        // Logged under the "Leanplum" tag and swallowed, so callers go on after it returns.
        android.util.Log.e("Leanplum", "Internal error", t);
    }
}
