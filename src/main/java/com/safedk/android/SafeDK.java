package com.safedk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.utils.SdksMapping;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * SafeDK's core. Its switches live in one preferences file of the app, {@link #SETTINGS}: a key
 * holding an SDK's package turns that SDK off when false, and the same key with ":network",
 * ":files", ":camera" or ":notifications" turns that bridge off. Absent keys mean on.
 */
public class SafeDK {

    public static final String SETTINGS = "com.safedk.settings";
    private static final String USER_ID_KEY = "userId";
    private static final String TESTING_KEY = "testing";

    /**
     * Volatile, so a thread calling isEnabled sees the instance that start() set on another
     * thread.
     */
    private static volatile SafeDK instance;

    private final Context context;
    private final DeviceInfo deviceInfo = new DeviceInfo();

    private SafeDK(Context context) {
        // The application context, so the long-lived instance holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Called by the app's Application; installs the crash reporter.
     */
    public static void start(Context context) {
        // Each call replaces the instance and installs one more reporter, which chains to the one
        // installed before it.
        instance = new SafeDK(context);
        new CrashReporter().install();
    }

    public static SafeDK getInstance() {
        return instance;
    }

    /**
     * True unless SafeDK's settings hold false for the key; before SafeDK starts, everything is on.
     */
    public static boolean isEnabled(String key) {
        // Read once, so the null check and the settings read use the same instance.
        SafeDK safeDK = instance;
        return safeDK == null || safeDK.settings().getBoolean(key, true);
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public Context g() {
        return context;
    }

    /**
     * Synchronized, so two first callers cannot each make and store a different id.
     */
    public synchronized String getUserId() {
        String userId = settings().getString(USER_ID_KEY, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            settings().edit().putString(USER_ID_KEY, userId).apply();
        }
        return userId;
    }

    public int d() {
        return context.getApplicationInfo().uid;
    }

    public boolean f() {
        // Off unless the testing key holds true.
        return settings().getBoolean(TESTING_KEY, false);
    }

    public String c(String sdkPackage) {
        // Null for packages without a listed version. Only com.safedk has one.
        return SdksMapping.getSdkVersionByPackage(sdkPackage);
    }

    public DeviceInfo p() {
        return deviceInfo;
    }

    /**
     * Facts of the device that every report carries.
     */
    public static class DeviceInfo {
        public JSONObject c() throws JSONException {
            JSONObject device = new JSONObject();
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put("osVersion", Build.VERSION.RELEASE);
            device.put("apiLevel", Build.VERSION.SDK_INT);
            return device;
        }
    }
}
