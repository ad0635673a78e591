package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the time each SDK spends in the calls SafeDK wraps, per thread, and keeps each SDK's
 * total.
 */
public class StartTimeStats {

    private static final StartTimeStats INSTANCE = new StartTimeStats();

    /**
     * Per thread, keyed by method. A stop matches only a start on the same thread, and a second
     * start of a method replaces the first.
     */
    private final ThreadLocal<Map<String, Start>> starts = ThreadLocal.withInitial(HashMap::new);
    private final Map<String, Long> totalNanos = new ConcurrentHashMap<>();

    private static class Start {
        final String sdkPackage;
        final long nanos;

        Start(String sdkPackage, long nanos) {
            this.sdkPackage = sdkPackage;
            this.nanos = nanos;
        }
    }

    public static StartTimeStats getInstance() {
        return INSTANCE;
    }

    public void startMeasure(String sdkPackage, String method) {
        starts.get().put(method, new Start(sdkPackage, System.nanoTime()));
    }

    /**
     * Does nothing when this thread started no measure of the method.
     */
    public void stopMeasure(String method) {
        Start start = starts.get().remove(method);
        if (start == null) {
            return;
        }
        long elapsed = System.nanoTime() - start.nanos;
        // Atomic per SDK across threads. For example, 3,000,000 ns then 2,000,000 ns gives a total
        // of 5,000,000 ns.
        long total = totalNanos.merge(start.sdkPackage, elapsed, Long::sum);
        Logger.d("SafeDKTiming", start.sdkPackage + " " + method + " took " + elapsed + " ns, total " + total + " ns");
    }
}
