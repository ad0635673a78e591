package com.safedk.android.internal;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;

import java.util.HashMap;

public class DexBridge {

    public static boolean isSDKEnabled(String sdkPackage) {
        return SafeDK.isEnabled(sdkPackage);
    }

    /**
     * Takes "package|method"; starts measuring the method only while that SDK is enabled.
     */
    public static boolean startMeasureIfSDKEnabled(String sdkAndMethod) {
        // Splits at the first '|', e.g. "com.leanplum|Lcom/leanplum/LeanplumException;-><init>".
        // Input without a '|' throws.
        int separator = sdkAndMethod.indexOf('|');
        String sdkPackage = sdkAndMethod.substring(0, separator);
        if (!isSDKEnabled(sdkPackage)) {
            // Nothing is measured, so the matching stopMeasure finds no start and does nothing.
            return false;
        }
        StartTimeStats.getInstance().startMeasure(sdkPackage, sdkAndMethod.substring(separator + 1));
        return true;
    }

    /**
     * An empty instance of the type named by a JVM descriptor such as "Ljava/util/Map;", or null
     * when the type cannot be made.
     */
    public static Object generateEmptyObject(String descriptor) {
        String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        // An interface has no constructor to call, so Map gets a HashMap. For example,
        // "Ljava/util/Map;" becomes "java.util.Map".
        if (className.equals("java.util.Map")) {
            return new HashMap<>();
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
