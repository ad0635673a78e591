/*
 * Runs the app's start-up once inside a single Robolectric test method, printing each outcome
 * instead of asserting it. The stages share the one Robolectric application. First comes push
 * token registration against a loopback Leanplum API server, followed by two incoming pushes. Next
 * a HyprMX interstitial is loaded and shown through a MoPub listener, and a SafeDK-handled
 * uncaught crash is written to the reports file. Then the Leanplum bridge calls for files,
 * network, camera, notifications and threads run, and a Leanplum exception is made after a SafeDK
 * setting is switched off. Later stages see what earlier ones left behind, such as posted
 * notifications and files in the app's files directory.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumException;
import com.leanplum.LeanplumPushFirebaseMessagingService;
import com.leanplum.api.LeanplumApiServer;
import com.safedk.android.SafeDK;
import com.safedk.android.analytics.crash.CrashReporter;
import com.safedk.android.internal.partials.LeanplumCameraBridge;
import com.safedk.android.internal.partials.LeanplumFilesBridge;
import com.safedk.android.internal.partials.LeanplumNetworkBridge;
import com.safedk.android.internal.partials.LeanplumNotificationsBridge;
import com.safedk.android.internal.partials.LeanplumThreadBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: Android starts the app and the push service, Firebase,
 * MoPub, the JVM and the Leanplum SDK call in as they would on a device, and each result is
 * printed. Not a test: `mvn test` leaves it out; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Every printed line carries the same bracketed prefix, so the run's own results can be picked
     * out from Robolectric's other output.
     */
    private static void print(String job, Object result) {
        System.out.println("[pchworld] " + job + ": " + result);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        print("SafeDK started for user", SafeDK.getInstance().getUserId());

        // The server listens from its constructor on, and setApiUrl points Leanplum at it, so any
        // registrationId that Leanplum posts to /api is recorded in api.tokens().
        LeanplumApiServer api = new LeanplumApiServer();
        Leanplum.setApiUrl(api.url());
        // Robolectric's create() runs the service's onCreate before get() hands the service back.
        LeanplumPushFirebaseMessagingService service =
                Robolectric.buildService(LeanplumPushFirebaseMessagingService.class).create().get();
        print("push service created, Leanplum context", Leanplum.getContext());
        service.onNewToken("fcm-token-42");
        print("Leanplum API received tokens", api.tokens());
        // The server is stopped before the pushes arrive, so the message handling below cannot
        // reach the API server.
        api.stop();
        // The first message carries an lp_message key and the second only an unrelated key, so the
        // loop below shows which of them ended in a posted notification.
        service.onMessageReceived(new RemoteMessage(Map.of("lp_message", "Your daily prize is waiting")));
        service.onMessageReceived(new RemoteMessage(Map.of("campaign", "other")));
        // shadowOf gives Robolectric's record of what was posted to the NotificationManager; the
        // title and text extras of each notification are printed.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            print("notification posted", n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }

        // setup() takes the activity through create, start and resume, so the interstitial gets a
        // live Activity as its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HyprMXInterstitial interstitial = new HyprMXInterstitial();
        CustomEventInterstitial.CustomEventInterstitialListener mopub = new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { print("interstitial", "loaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { print("interstitial failed", errorCode); }
            public void onInterstitialShown() { print("interstitial", "shown"); }
            public void onInterstitialDismissed() { print("interstitial", "dismissed"); }
        };
        // The local extras are empty, so no user id is passed in; the server extras carry the
        // distributor id and placement name that the load needs.
        interstitial.loadInterstitial(activity, mopub, Map.of(),
                Map.of(HyprMXInterstitial.DISTRIBUTOR_ID_KEY, "1000", HyprMXInterstitial.PLACEMENT_NAME_KEY, "Interstitial"));
        // The availability service is built for the placement name Interstitial, the same one
        // given to the load, so it reports on that placement.
        HyprMXAdAvailabilityService availability = new HyprMXAdAvailabilityService("Interstitial");
        HyprMXRewardedVideo.HasVideoAvailableResult result = availability.hasVideoAvailable();
        print("ad available / expired", result.isAdAvailable + " / " + result.adExpired);
        // The first show uses up the one loaded ad, so the second call shows what a show with
        // nothing ready gives; HyprMXInterstitialTest expects NETWORK_NO_FILL there.
        interstitial.showInterstitial();
        interstitial.showInterstitial();

        // The made-up crash has a single frame, in com.leanplum.Leanplum, so the crash reporter
        // charges it to the Leanplum SDK.
        RuntimeException crash = new RuntimeException("crash in Leanplum");
        crash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.leanplum.Leanplum", "start", "Leanplum.java", 1)});
        // The JVM's handler is saved and a printing one is set before SafeDK.start, so the crash
        // that SafeDK handles is handed on to the printing handler; the saved handler is put back
        // afterwards.
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> print("crash handed on", t.getMessage()));
        SafeDK.start(app);
        // The crash is passed to the handler directly rather than thrown, so this thread lives on
        // to read the report.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // The report SafeDK wrote to REPORTS_FILE in the app's files directory is parsed, and its
        // SDK and CAUSE fields are printed.
        JSONObject report = new JSONObject(Files.readString(new File(app.getFilesDir(), CrashReporter.REPORTS_FILE).toPath()));
        print("crash report kept", report.getString("SDK") + ", " + report.getString("CAUSE"));

        File file = new File(app.getFilesDir(), "leanplum.txt");
        // try-with-resources closes the bridge-opened stream after the single byte 42 is written,
        // so fileLength below reports 1 while file access is on.
        try (FileOutputStream out = LeanplumFilesBridge.fileOutputStreamCtor(file)) {
            out.write(42);
        }
        print("files bridge: file length", LeanplumFilesBridge.fileLength(file));
        // The active network info from Robolectric's ConnectivityManager is fetched through one
        // bridge call, and its connected state is read through a second.
        print("network bridge: connected", LeanplumNetworkBridge.networkInfoIsConnectedOrConnecting(LeanplumNetworkBridge
                .connectivityManagerGetActiveNetworkInfo((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))));
        // getNextStartedActivity then shows whether the camera bridge passed the image-capture
        // intent on to the activity; it gives null if the bridge did not.
        LeanplumCameraBridge.activityStartActivity(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        print("camera bridge: started", shadowOf(activity).getNextStartedActivity());
        // Id 99 on channel leanplum_push; the count printed next also includes any notifications
        // that the push messages above posted.
        LeanplumNotificationsBridge.notificationManagerNotify((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE), 99,
                new Notification.Builder(app, "leanplum_push").setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        print("notifications bridge: notifications", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // join waits for the thread that the bridge started, so its print comes before the async
        // task's.
        Thread thread = new Thread(() -> print("thread bridge", "thread ran"));
        LeanplumThreadBridge.threadStart(thread);
        thread.join();
        // Using Runnable::run as the executor runs the task's background work on the calling
        // thread during this call, with no pool thread.
        LeanplumThreadBridge.asyncTaskExecuteOnExecutor(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                print("thread bridge", "async task ran");
                return null;
            }
        }, Runnable::run);

        // commit() writes false under com.leanplum in SafeDK's settings at once, switching the
        // whole SDK off before the exception is made; the printed message shows what
        // LeanplumException gives while off.
        app.getSharedPreferences(SafeDK.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("com.leanplum", false).commit();
        print("LeanplumException with com.leanplum off", new LeanplumException("invalid argument").getMessage());
    }
}
