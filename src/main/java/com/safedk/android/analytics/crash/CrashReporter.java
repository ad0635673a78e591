/*
 * Installs itself as the default uncaught-exception handler. For a crash whose trace findSdkFrame
 * ties to an SDK, it appends a JSON report carrying that SDK's loaded URLs and prefetched files
 * from CreativeInfoManager. Whatever happens while reporting, the crash is then handed to the
 * handler that was installed before.
 */
package com.safedk.android.analytics.crash;

import android.content.Context;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SafeDK's uncaught-exception handler. A crash attributed to an SDK is kept as one JSON line in
 * the app's private file {@link #REPORTS_FILE}; the crash then goes on to the handler that was
 * there before.
 */
public class CrashReporter extends CrashReportBuilder implements Thread.UncaughtExceptionHandler {

    public static final String REPORTS_FILE = "safedk_crash_reports.json";

    private Thread.UncaughtExceptionHandler previousHandler;

    public void install() {
        // The old handler must be read before replacing it; reversed, this object would become its
        // own previous handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        try {
            g sdkStackFrame = findSdkFrame(t);
            if (sdkStackFrame != null) {
                JSONObject report = buildReport(t, sdkStackFrame);
                report.put(LOADED_URLS_KEY, new JSONObject(CreativeInfoManager.getLoadedUrls(sdkStackFrame.b())));
                report.put(PREFETCH_CREATIVE_INFOS_KEY, new JSONArray(CreativeInfoManager.getPrefetchedFiles(sdkStackFrame.b())));
                // MODE_APPEND adds to the file, so each crash is one more line after the earlier
                // ones.
                try (FileOutputStream out = context.openFileOutput(REPORTS_FILE, Context.MODE_APPEND)) {
                    out.write((report + "\n").getBytes(StandardCharsets.UTF_8));
                }
                Logger.d("SafeDKCrash", "kept the crash report of " + sdkStackFrame.b());
            }
        } catch (Exception e) {
            Logger.d("SafeDKCrash", "no crash report: " + e);
        } finally {
            // Runs even when building or writing the report fails; with no earlier handler the
            // crash goes no further.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, t);
            }
        }
    }
}
