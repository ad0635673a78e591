/*
 * Sends info messages to Android's log under the tag "Leanplum".
 */
package com.leanplum.internal;

public class Log {

    private static final String TAG = "Leanplum";

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
