/*
 * Counts each SDK's reported thread work and logs the running number.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadBridge {

    private static final Map<String, Integer> reports = new ConcurrentHashMap<>();

    public static void sendThreadReport(String sdkPackage) {
        // The first report of an SDK yields 1; the concurrent map's merge is atomic.
        int count = reports.merge(sdkPackage, 1, Integer::sum);
        Logger.d("SafeDKThread", sdkPackage + " started thread work #" + count);
    }
}
