/*
 * Wraps each network call made on behalf of the "com.leanplum" package so it first asks
 * NetworkBridge.isNetworkEnabled for that package. When access is off, calls that return a
 * connection, stream or socket throw IOException. The connectivity queries return null or false
 * instead, and disconnect and the WebView loads silently do nothing. When access is on, the real
 * call runs, and openStream, connect, getInputStream, getOutputStream and getResponseCode also
 * record a start time and pass it with the URL to NetworkBridge.monitorRequest once the call
 * returns. urlConnectionGetInputStream and httpUrlConnectionDisconnect share NetworkBridge.b: the
 * first stores a stream keyed by its HttpURLConnection, the second removes it before
 * disconnecting.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

public class LeanplumNetworkBridge {
    public LeanplumNetworkBridge() {
    }

    /**
     * When access is off this yields null, the same value getActiveNetworkInfo gives when no
     * network is active, so callers treat it as offline.
     */
    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(ConnectivityManager targetInstance) {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");
        return NetworkBridge.isNetworkEnabled("com.leanplum") ? targetInstance.getActiveNetworkInfo() : null;
    }

    public static boolean networkInfoIsConnectedOrConnecting(NetworkInfo targetInstance) {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->networkInfoIsConnectedOrConnecting(Landroid/net/NetworkInfo;)Z");
        // When access is off this reports false without touching the NetworkInfo, so a null
        // argument only fails when access is on.
        return NetworkBridge.isNetworkEnabled("com.leanplum") ? targetInstance.isConnectedOrConnecting() : false;
    }

    /**
     * Opening a URLConnection does not contact the server, so no timing is recorded here; connect,
     * getInputStream, getOutputStream or getResponseCode time the request later.
     */
    public static URLConnection urlOpenConnection(URL targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->urlOpenConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            return targetInstance.openConnection();
        }
    }

    public static InputStream urlOpenStream(URL targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->urlOpenStream(Ljava/net/URL;)Ljava/io/InputStream;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            // The start time is taken before openStream so the monitored span includes the
            // blocking open; if openStream throws, monitorRequest is never called.
            long startTime = System.currentTimeMillis();
            InputStream stream = targetInstance.openStream();
            NetworkBridge.monitorRequest("com.leanplum", startTime, targetInstance.toString());
            return stream;
        }
    }

    public static void urlConnectionConnect(URLConnection targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->urlConnectionConnect(Ljava/net/URLConnection;)V");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            long startTime = System.currentTimeMillis();
            targetInstance.connect();
            // The URL is read only after connect succeeds, so a failed connect is not monitored.
            NetworkBridge.monitorRequest("com.leanplum", startTime, targetInstance.getURL().toString());
        }
    }

    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            // URL and headers are read before the body stream is requested, and the raw stream
            // from getInputStream goes straight into CreativeInfoManager.a, whose result is what
            // the caller receives.
            long startTime = System.currentTimeMillis();
            String requestedUrl = targetInstance.getURL().toString();
            Map<String, List<String>> headerFields = targetInstance.getHeaderFields();
            InputStream stream = CreativeInfoManager.a("com.leanplum", requestedUrl, targetInstance.getInputStream(), headerFields);
            NetworkBridge.monitorRequest("com.leanplum", startTime, requestedUrl);
            // Only an HttpURLConnection whose returned stream is an f is registered in
            // NetworkBridge.b; that entry lets httpUrlConnectionDisconnect find the stream again,
            // and a(connection) hands the stream its connection.
            if(targetInstance instanceof HttpURLConnection) {
                if(stream instanceof f) {
                    Logger.d("SafeDKNetwork", "following HttpURLConnection:" + targetInstance + " and stream: " + stream);
                    f trackedStream = (f) stream;
                    HttpURLConnection connection = (HttpURLConnection) targetInstance;
                    NetworkBridge.b.put(connection, trackedStream);
                    trackedStream.a(connection);
                }
            }

            return stream;
        }
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            long startTime = System.currentTimeMillis();
            // Reads the connection's "connected" field by reflection; the value is not used.
            ((Boolean) g.a(targetInstance, "connected")).booleanValue();
            // The caller receives the stream returned by CreativeInfoManager.a, not the
            // connection's own output stream; if getOutputStream throws, nothing is monitored.
            OutputStream out = targetInstance.getOutputStream();
            String requestedUrl = targetInstance.getURL().toString();
            OutputStream monitoredOut = CreativeInfoManager.a("com.leanplum", requestedUrl, out);
            NetworkBridge.monitorRequest("com.leanplum", startTime, requestedUrl);
            return monitoredOut;
        }

    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            long startTime = System.currentTimeMillis();
            // The response code is fetched first, so if getResponseCode throws, neither
            // monitorRequest nor CreativeInfoManager.a runs.
            int responseCode = targetInstance.getResponseCode();
            String requestedUrl = targetInstance.getURL().toString();
            NetworkBridge.monitorRequest("com.leanplum", startTime, requestedUrl);
            CreativeInfoManager.a("com.leanplum", requestedUrl);
            return responseCode;
        }
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance) {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // When access is off, disconnect is not called at all, and any entry left in
        // NetworkBridge.b stays there.
        if(NetworkBridge.isNetworkEnabled("com.leanplum")) {
            // Any Throwable from the lookup or from a() is swallowed so that disconnect below
            // still runs whenever access is on.
            try {
                f trackedStream = NetworkBridge.b.remove(targetInstance);
                if(trackedStream != null) {
                    trackedStream.a();
                }
            } catch (Throwable ignored) {
            }

            targetInstance.disconnect();
        }
    }

    public static Socket socketFactoryCreateSocket(SocketFactory targetInstance, String host, int port) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->socketFactoryCreateSocket(Ljavax/net/SocketFactory;Ljava/lang/String;I)Ljava/net/Socket;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied");
        } else {
            // Host and port pass through unchanged, and socket creation is not timed or monitored.
            return targetInstance.createSocket(host, port);
        }
    }

    public static InputStream socketGetInputStream(Socket targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->socketGetInputStream(Ljava/net/Socket;)Ljava/io/InputStream;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            // The socket's own stream is returned unwrapped, so socket traffic is gated but not
            // monitored.
            return targetInstance.getInputStream();
        }
    }

    public static OutputStream socketGetOutputStream(Socket targetInstance) throws IOException {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->socketGetOutputStream(Ljava/net/Socket;)Ljava/io/OutputStream;");
        if(!NetworkBridge.isNetworkEnabled("com.leanplum")) {
            throw new IOException("Network access denied.");
        } else {
            // Like the input side, the raw output stream is returned with no monitoring.
            return targetInstance.getOutputStream();
        }
    }

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        // When access is off the load is silently skipped rather than failing, so the WebView
        // keeps whatever it showed before.
        if(NetworkBridge.isNetworkEnabled("com.leanplum")) {
            Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
            // The request is logged before loadUrl, so it is recorded even if the load itself
            // fails.
            NetworkBridge.logWebviewLoadURLRequest(targetInstance, url);
            targetInstance.loadUrl(url);
        }
    }

    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("LeanplumNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/LeanplumNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        if(NetworkBridge.isNetworkEnabled("com.leanplum")) {
            // Unlike the other CreativeInfoManager.a calls here, the package name comes last,
            // after baseUrl, the HTML data and the WebView's toString.
            CreativeInfoManager.a(baseUrl, data, targetInstance.toString(), "com.leanplum");
            targetInstance.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
