/*
 * Tests SafeDK's crash reporter with made-up stack traces. It checks which SDK a throwable is
 * charged to, what the JSON report holds, and how an uncaught crash is written to the reports file
 * and handed to the handler that was installed before SafeDK started.
 */
package com.safedk.android.analytics.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.SdksMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private static Throwable thrownAt(Throwable t, String... classAndFileNames) {
        StackTraceElement[] frames = new StackTraceElement[classAndFileNames.length / 2];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement(classAndFileNames[2 * i], "run", classAndFileNames[2 * i + 1], 10);
        }
        t.setStackTrace(frames);
        return t;
    }

    @Test
    public void findSdkFrameAttributesTheRootCausesSdk() {
        CrashReporter reporter = new CrashReporter();
        // The JDK frame at the top is passed over, and the crash is charged to com.leanplum from
        // the frame below it.
        assertEquals("com.leanplum", reporter.findSdkFrame(thrownAt(new RuntimeException(),
                "java.lang.Thread", "Thread.java", "com.leanplum.Leanplum", "Leanplum.java")).b());
        // The cause's frames decide the result: the outer trace is in Leanplum, but the cause's
        // HyprMX frame makes the answer com.hyprmx.
        Throwable cause = thrownAt(new IllegalStateException(), "com.hyprmx.android.sdk.core.HyprMX", "HyprMX.java");
        assertEquals("com.hyprmx", reporter.findSdkFrame(thrownAt(new RuntimeException(cause),
                "com.leanplum.Leanplum", "Leanplum.java")).b());
        // Frames in the app's own package are charged to APPLICATION_LABEL rather than to an SDK.
        assertEquals(CrashReportBuilder.APPLICATION_LABEL, reporter.findSdkFrame(thrownAt(new RuntimeException(),
                "com.melbelix.pchworld.PchWorldApplication", "PchWorldApplication.java")).b());
        // The SafeDK bridge frame at the top is not the one chosen; the Leanplum Request frame
        // beneath it is.
        g afterPartial = reporter.findSdkFrame(thrownAt(new RuntimeException(),
                "com.safedk.android.internal.partials.LeanplumNetworkBridge", "LeanplumNetworkBridge.java",
                "com.leanplum.internal.Request", "Request.java"));
        assertEquals("com.leanplum.internal.Request", afterPartial.a().getClassName());
        // A trace with only JDK frames gives null, since there is no SDK to charge.
        assertNull(reporter.findSdkFrame(thrownAt(new RuntimeException(), "java.lang.Thread", "Thread.java")));
    }

    @Test
    public void buildReportDescribesTheCrashAndItsSdk() throws Exception {
        CrashReporter reporter = new CrashReporter();
        Throwable crash = thrownAt(new RuntimeException("boom"), "com.leanplum.Leanplum", "Leanplum.java");
        // The report is built from both the throwable and the frame found for it, so findSdkFrame
        // has to run first.
        JSONObject report = reporter.buildReport(crash, reporter.findSdkFrame(crash));
        assertEquals("com.leanplum", report.getString("SDK"));
        assertEquals(SdksMapping.getSdkUUIDByPackage("com.leanplum"), report.getString("SDK_UID"));
        // CAUSE joins the throwable's class, written as Class.toString prints it, with the chosen
        // frame's toString, giving com.leanplum.Leanplum.run(Leanplum.java:10) here; STACK_TRACE
        // starts with the message boom.
        assertEquals("class java.lang.RuntimeException: com.leanplum.Leanplum.run(Leanplum.java:10)", report.getString("CAUSE"));
        assertTrue(report.getString("STACK_TRACE").startsWith("boom"));
        JSONObject metaData = report.getJSONObject("metaData");
        assertEquals(SafeDK.getInstance().getUserId(), metaData.getString("userId"));
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().uid, metaData.getInt("appUid"));
        assertFalse(metaData.getBoolean("testing"));
        // SDK_VERSION is absent for a Leanplum crash, but the next check finds it filled in for a
        // crash in SafeDK's own class.
        assertFalse(report.has("SDK_VERSION"));

        Throwable own = thrownAt(new RuntimeException(), "com.safedk.android.SafeDK", "SafeDK.java");
        assertEquals("1.9.28", reporter.buildReport(own, reporter.findSdkFrame(own)).getString("SDK_VERSION"));
    }

    @Test
    public void uncaughtSdkCrashIsKeptAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // The handler set before SafeDK.start is the one the crash must be handed on to; it stores
        // the throwable in a one-element array that the lambda can write to.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> handedOn[0] = t);
        SafeDK.start(RuntimeEnvironment.getApplication());
        Throwable crash = thrownAt(new RuntimeException("boom"), "com.leanplum.Leanplum", "Leanplum.java");

        // Calling the default handler directly after SafeDK.start sends the crash through SafeDK's
        // handler without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        File reports = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashReporter.REPORTS_FILE);
        List<String> lines = Files.readAllLines(reports.toPath());
        // One crash leaves exactly one line of JSON, and that report also carries LOADED_URLS and
        // PREFETCH_CREATIVE_INFOS.
        assertEquals(1, lines.size());
        JSONObject report = new JSONObject(lines.get(0));
        assertEquals("com.leanplum", report.getString("SDK"));
        assertTrue(report.has("LOADED_URLS"));
        assertTrue(report.has("PREFETCH_CREATIVE_INFOS"));
    }
}
