/*
 * Holds process-wide values that Leanplum's classes read: the application Context, set from
 * outside, and the URL that push registration posts to, which tests replace.
 */
package com.leanplum;

import android.content.Context;

public class Leanplum {

    private static Context context;
    private static String apiUrl = "https://api.leanplum.com/api";

    public static void setApplicationContext(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Where the API requests go; Leanplum's own server unless set.
     */
    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public static String getApiUrl() {
        return apiUrl;
    }
}
