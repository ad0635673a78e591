/*
 * A runtime exception whose message is replaced by a fixed notice that the SDK is disabled when
 * the enabled check fails. The public constructor goes through a private one so that timing is
 * started before the superclass constructor runs and stopped right after it.
 */
package com.leanplum;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * Exception thrown when an error occurs.
 *  
 */
public class LeanplumException extends RuntimeException
{
    private LeanplumException(String detailMessage, StartTimeStats stats) {
        super(isSdkEnabled()?
        detailMessage:"SafeDK: SDK com.leanplum has been disabled");stats.stopMeasure("Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
    }

    private static final long serialVersionUID = 1L;
    public LeanplumException(String detailMessage) {
        // The helper runs as the argument, so its logging and the StartTimeStats lookup happen
        // before super(...) is reached.
        this(detailMessage, startConstruction());
    }

    private static StartTimeStats startConstruction() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");return StartTimeStats.getInstance();
    }

    // Logs the private constructor's entry and starts measuring if the SDK is enabled.
    private static boolean isSdkEnabled() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
        return DexBridge.startMeasureIfSDKEnabled("com.leanplum|Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
    }
}
