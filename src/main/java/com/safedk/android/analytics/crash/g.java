package com.safedk.android.analytics.crash;

/**
 * A stack frame, the SDK it is attributed to and its index in the trace.
 */
public class g {

    private final StackTraceElement frame;
    private final String sdk;
    /**
     * Not set by either constructor, so it stays 0 until a(int) is called.
     */
    private int index;

    /**
     * A frame of the app itself.
     */
    public g(StackTraceElement frame) {
        this(frame, CrashReportBuilder.APPLICATION_LABEL);
    }

    public g(StackTraceElement frame, String sdk) {
        this.frame = frame;
        this.sdk = sdk;
    }

    public StackTraceElement a() {
        return frame;
    }

    /**
     * The SDK name, or the application label for a frame of the app.
     */
    public String b() {
        return sdk;
    }

    public void a(int index) {
        this.index = index;
    }
}
