/*
 * Tests the static Leanplum bridge wrappers around platform calls in two phases. While a feature
 * is on, the call reaches the platform and SafeDK records what it did. After switchOff writes
 * false under a com.leanplum:feature key, the same call is refused or gives a neutral value.
 * Network, file, camera and thread calls are covered, with the network test run against a loopback
 * HTTP server.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LeanplumBridgesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit() writes synchronously, so the bridge calls that follow already see the feature as
     * off.
     */
    private void switchOff(String key) {
        app.getSharedPreferences(SafeDK.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
    }

    @Test
    public void networkCallsAreMonitoredWhileOnAndRefusedWhileOff() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", exchange -> {
            // The body is nine bytes of UTF-8, the size expected later as the recorded load for
            // this URL.
            byte[] body = "<p>hi</p>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
        try {
            HttpURLConnection connection = (HttpURLConnection) LeanplumNetworkBridge.urlOpenConnection(url);
            try (InputStream in = LeanplumNetworkBridge.urlConnectionGetInputStream(connection)) {
                assertEquals("<p>hi</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(200, LeanplumNetworkBridge.httpUrlConnectionGetResponseCode(connection));
            assertTrue(NetworkBridge.b.containsKey(connection));
            LeanplumNetworkBridge.httpUrlConnectionDisconnect(connection);
            assertFalse(NetworkBridge.b.containsKey(connection));
            // getLoadedUrls for com.leanplum maps the URL to 9, the byte length of the body the
            // server sent.
            assertEquals(Long.valueOf(9), CreativeInfoManager.getLoadedUrls("com.leanplum").get(url.toString()));
        } finally {
            server.stop(0);
        }

        // With com.leanplum:network off, opening a connection throws IOException and the active
        // network info is null. loadUrl also never reaches the WebView, so Robolectric's shadow
        // has no last loaded URL.
        switchOff("com.leanplum:network");
        assertThrows(IOException.class, () -> LeanplumNetworkBridge.urlOpenConnection(url));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertNull(LeanplumNetworkBridge.connectivityManagerGetActiveNetworkInfo(connectivity));
        WebView webView = new WebView(app);
        LeanplumNetworkBridge.webviewLoadUrl(webView, url.toString());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void filesAreReadAndWrittenWhileOnAndNeutralWhileOff() throws Exception {
        File file = new File(app.getFilesDir(), "creative.html");
        // Three bytes are written through the bridge, so fileLength gives 3 and the read returns
        // them; afterwards the path is among com.leanplum's prefetched files.
        try (FileOutputStream out = LeanplumFilesBridge.fileOutputStreamCtor(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(LeanplumFilesBridge.fileExists(file));
        assertEquals(3, LeanplumFilesBridge.fileLength(file));
        try (InputStream in = LeanplumFilesBridge.fileInputStreamCtor(file.getPath())) {
            assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(CreativeInfoManager.getPrefetchedFiles("com.leanplum").contains(file.getPath()));

        switchOff("com.leanplum:files");
        // While files are off, both stream constructors throw FileNotFoundException even though
        // the file exists.
        assertThrows(FileNotFoundException.class, () -> LeanplumFilesBridge.fileOutputStreamCtor(file));
        assertThrows(FileNotFoundException.class, () -> LeanplumFilesBridge.fileInputStreamCtor(file.getPath()));
        // Each entry under /proc/self/fd is a link to something this process has open. The file's
        // path is resolved with toRealPath because readSymbolicLink returns resolved paths, and a
        // match would mean a refused read still holds the file open. An entry whose link cannot be
        // read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            Path real = file.toPath().toRealPath();
            assertFalse("the refused read left the file open", fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
        // While off, the queries give neutral values, namely false, 0 and an empty name, whatever
        // the file's real state.
        assertFalse(LeanplumFilesBridge.fileExists(file));
        assertEquals(0, LeanplumFilesBridge.fileLength(file));
        assertEquals("", LeanplumFilesBridge.fileGetName(file));
    }

    @Test
    public void cameraIntentsStartOnlyWhileTheCameraIsOn() {
        // FLAG_ACTIVITY_NEW_TASK is added because these intents are started from the Application
        // rather than from an Activity, which Android requires for a non-Activity context.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent view = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LeanplumCameraBridge.activityStartActivity(app, capture);
        assertEquals(capture, shadowOf(app).getNextStartedActivity());

        switchOff("com.leanplum:camera");
        // While the camera is off, the capture intent is dropped but a plain view intent still
        // starts, so view is the next started activity and nothing follows it.
        LeanplumCameraBridge.activityStartActivity(app, capture);
        LeanplumCameraBridge.activityStartActivity(app, view);
        assertEquals(view, shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void threadWorkIsReportedAndRuns() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The thread runs on its own, so the latch waits up to five seconds for it, while the
        // async task runs on the calling thread through Runnable::run.
        LeanplumThreadBridge.threadStart(new Thread(ran::countDown));
        AtomicBoolean taskRan = new AtomicBoolean();
        LeanplumThreadBridge.asyncTaskExecuteOnExecutor(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                taskRan.set(true);
                return null;
            }
        }, Runnable::run);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(taskRan.get());
        // The two bridge calls together leave two log entries under the SafeDKThread tag.
        assertEquals(2, ShadowLog.getLogsForTag("SafeDKThread").size());
    }
}
