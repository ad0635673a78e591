/*
 * Asks the ActivityManager whether the system currently regards the device as low on memory.
 */
package com.safedk.android.utils;

import android.app.ActivityManager;
import android.content.Context;

public class a {

    /**
     * Android's low-memory flag for the device right now.
     */
    public static boolean b(Context context) {
        // getMemoryInfo fills this object in place, and its lowMemory flag is the answer.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
