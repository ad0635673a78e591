/*
 * Checks that LeanplumException keeps its message while Leanplum is enabled. It also checks that
 * the message becomes SafeDK's disabled notice once the "com.leanplum" setting is false.
 */
package com.leanplum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.safedk.android.SafeDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeanplumExceptionTest {

    @Test
    public void keepsTheMessageWhileOnAndGivesTheNoticeWhileOff() {
        assertEquals("bad input", new LeanplumException("bad input").getMessage());
        // The constructor's run is expected in the timing log, which StartTimeStats writes as
        // package, method, then duration.
        assertTrue(ShadowLog.getLogsForTag("SafeDKTiming").stream()
                .anyMatch(log -> log.msg.startsWith("com.leanplum Lcom/leanplum/LeanplumException;-><init>")));

        // commit() writes at once, so the very next construction already sees Leanplum switched
        // off.
        RuntimeEnvironment.getApplication().getSharedPreferences(SafeDK.SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("com.leanplum", false).commit();
        assertEquals("SafeDK: SDK com.leanplum has been disabled", new LeanplumException("bad input").getMessage());
    }
}
