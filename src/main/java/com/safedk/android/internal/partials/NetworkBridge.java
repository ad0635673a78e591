/*
 * Gates and logs SDKs' network use: a "package:network" setting of false turns that SDK's network
 * off, and each request or WebView load is written to the debug log.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.SafeDK;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkBridge {

    /**
     * Connections whose response stream is tracked, until they disconnect.
     */
    public static final Map<HttpURLConnection, f> b = new ConcurrentHashMap<>();

    public static boolean isNetworkEnabled(String sdkPackage) {
        return SafeDK.isEnabled(sdkPackage + ":network");
    }

    public static void monitorRequest(String sdkPackage, long startTime, String url) {
        // startTime is on the currentTimeMillis scale, so a request started 250 ms ago logs "took
        // 250 ms".
        Logger.d("SafeDKNetwork", sdkPackage + " request " + url + " took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public static void logWebviewLoadURLRequest(WebView webView, String url) {
        Logger.d("SafeDKNetwork", "WebView " + webView + " loads " + url);
    }
}
