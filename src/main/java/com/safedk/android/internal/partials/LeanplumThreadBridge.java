/*
 * Sends a ThreadBridge.sendThreadReport for "com.leanplum" before starting a Thread or running an
 * AsyncTask on an executor. There is no enable check here, so the report is always sent and the
 * work always starts.
 */
package com.safedk.android.internal.partials;

import android.os.AsyncTask;

import com.safedk.android.utils.Logger;

import java.util.concurrent.Executor;

public class LeanplumThreadBridge {
    public LeanplumThreadBridge() {
    }

    public static void threadStart(Thread targetInstance) {
        Logger.d("LeanplumThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/LeanplumThreadBridge;->threadStart(Ljava/lang/Thread;)V");
        ThreadBridge.sendThreadReport("com.leanplum");
        // The report goes out before start, so it is sent even if start throws for a thread that
        // was already started.
        targetInstance.start();
    }

    public static AsyncTask<Object, Object, Object> asyncTaskExecuteOnExecutor(AsyncTask targetInstance, Executor executor, Object... params) {
        Logger.d("LeanplumThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/LeanplumThreadBridge;->asyncTaskExecuteOnExecutor(Landroid/os/AsyncTask;Ljava/util/concurrent/Executor;[Ljava/lang/Object;)Landroid/os/AsyncTask;");
        ThreadBridge.sendThreadReport("com.leanplum");
        // An AsyncTask that is already running or finished makes executeOnExecutor throw
        // IllegalStateException, but only after the report was sent.
        return targetInstance.executeOnExecutor(executor, params);
    }
}
