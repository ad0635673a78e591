package com.safedk.android.analytics.events;

import android.content.Context;

import java.util.UUID;

/**
 * The current user session, one per process.
 */
public class a {

    private static final a INSTANCE = new a();

    private String sessionId;

    public static a a() {
        return INSTANCE;
    }

    /**
     * The session's id, made when first asked.
     */
    public synchronized String a(Context context) {
        // Synchronized, so concurrent first calls share one id. A new process gets a new one.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }
}
