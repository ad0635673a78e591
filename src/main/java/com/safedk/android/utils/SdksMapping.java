package com.safedk.android.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDKs this app carries: package, name (as in the log tags and the bridges' file names) and,
 * where known, version.
 */
public class SdksMapping {

    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> VERSIONS = new HashMap<>();

    static {
        NAMES.put("com.leanplum", "Leanplum");
        NAMES.put("com.hyprmx", "HyprMX");
        NAMES.put("com.google.firebase.messaging", "FirebaseCloudMessaging");
        NAMES.put("com.mopub", "MoPub");
        NAMES.put("com.safedk", "SafeDK");
        VERSIONS.put("com.safedk", "1.9.28");
    }

    /**
     * The longest listed package that the class belongs to, or null.
     */
    public static String getSdkPackageByClass(String className) {
        String found = null;
        for (String sdkPackage : NAMES.keySet()) {
            // The trailing dot keeps "com.mopubx.A" from matching com.mopub. For example,
            // "com.safedk.android.SafeDK" gives "com.safedk".
            if (className.startsWith(sdkPackage + ".")
                    && (found == null || sdkPackage.length() > found.length())) {
                found = sdkPackage;
            }
        }
        return found;
    }

    public static String getSdkUUIDByPackage(String sdkPackage) {
        if (!NAMES.containsKey(sdkPackage)) {
            return null;
        }
        // Name-based, so the same package gives the same UUID on every run and device.
        return UUID.nameUUIDFromBytes(sdkPackage.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getSdkVersionByPackage(String sdkPackage) {
        return VERSIONS.get(sdkPackage);
    }

    public static Collection<String> getAllSdkNames() {
        // A view of the map's values, not a copy.
        return NAMES.values();
    }
}
