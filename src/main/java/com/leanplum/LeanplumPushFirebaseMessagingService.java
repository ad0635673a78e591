/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the Leanplum push service, with
 * lifecycle and Firebase calls routed through wrappers that log the call, check whether the
 * relevant SDK is enabled and time it with StartTimeStats. Creation passes the application context
 * to Leanplum. A new token installs an FCM provider, which then stores and reports the token. An
 * incoming message whose data carries the key lp_message is copied into a Bundle for
 * handleNotification.
 */
package com.leanplum;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.internal.Log;
import com.leanplum.internal.Util;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * Service to handle Firebase message receiving.
 *  
 */

@SuppressLint("Registered")
public class LeanplumPushFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Stops the timer that startConstruction began, once the superclass constructor has returned.
     */
    private LeanplumPushFirebaseMessagingService(StartTimeStats stats) {
        super();
        stats.stopMeasure("Lcom/leanplum/LeanplumPushFirebaseMessagingService;-><init>()V");
    }

    public LeanplumPushFirebaseMessagingService() {
        this(startConstruction());
    }

    // Logs constructor entry and starts measuring before the superclass is constructed.
    private static StartTimeStats startConstruction() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumPushFirebaseMessagingService;-><init>()V");
        StartTimeStats instance = StartTimeStats.getInstance();
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumPushFirebaseMessagingService;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.leanplum|Lcom/leanplum/LeanplumPushFirebaseMessagingService;-><init>()V");
        return instance;
    }

    /**
     * Runs the Firebase onCreate wrapper first, then passes the application context to Leanplum.
     */
    public void safedk_LeanplumPushFirebaseMessagingService_onCreate_134723f979ffbbe9d62df9cc0ba99fb4() {
        safedk_FirebaseMessagingService_onCreate_4e6fe136402b6b69e01184a0d61bfb76(this);
        Leanplum.setApplicationContext(getApplicationContext());
    }

    @Override
    public void onCreate() {
        // When Leanplum is disabled, the superclass onCreate still runs directly without the
        // Firebase wrapper, and the service stops itself instead of doing the Leanplum setup.
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onCreate()V");if(!DexBridge.isSDKEnabled("com.leanplum")){
            super.onCreate();
            stopSelf();
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
startTimeStats.startMeasure("com.leanplum", "Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onCreate()V");safedk_LeanplumPushFirebaseMessagingService_onCreate_134723f979ffbbe9d62df9cc0ba99fb4();
startTimeStats.stopMeasure("Lcom/leanplum/LeanplumPushFirebaseMessagingService;->onCreate()V");
        
    }

    @Override
    public void onNewToken(String token) {
        safedk_FirebaseMessagingService_onNewToken_af6f76e878c310de398844af6503dbc0(this, token);
        // A fresh LeanplumFcmProvider replaces whatever provider was set, so the two calls below
        // go to it; the token is stored in preferences before the registration callback is made.
        LeanplumPushService.setCloudMessagingProvider(new LeanplumFcmProvider());
        LeanplumPushService.getCloudMessagingProvider().storePreferences(getApplicationContext(), token);
        LeanplumPushService.getCloudMessagingProvider().onRegistrationIdReceived(getApplicationContext(), token);
    }

    /**
     * Called when message is received.
     * @param message {@link RemoteMessage } object contain fields for the message
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Save message only if it's coming from the Leanplum.
        try {
            // If Firebase messaging is disabled, the wrapper returns the object DexBridge
            // generates instead of the real payload. Any Throwable in this block, including one
            // from handleNotification, goes to Util.handleException rather than back to Firebase.
            Map<String, String> data = safedk_RemoteMessage_getData_9d251b7910efb1204077739c0aa86d5d(message);
            if (data.containsKey("lp_message")) {
                LeanplumPushService.handleNotification(getApplicationContext(), getBundle(data));
            }
            // Logged whether or not the message was handed to Leanplum.
            Log.i("Received: " + data.toString());
        } catch (Throwable t) {
            Util.handleException(t);
        }
    }

    /**
     * Copies each entry as a string extra; a null map gives an empty Bundle.
     */
    private Bundle getBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();

        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        return bundle;
    }

    public static void safedk_FirebaseMessagingService_onCreate_4e6fe136402b6b69e01184a0d61bfb76(FirebaseMessagingService service) {
        Logger.d("FirebaseCloudMessaging|SafeDK: Call> Lcom/google/firebase/messaging/FirebaseMessagingService;->onCreate()V");
        if (!DexBridge.isSDKEnabled("com.google.firebase.messaging")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.google.firebase.messaging",
                "Lcom/google/firebase/messaging/FirebaseMessagingService;->onCreate()V");
        ((LeanplumPushFirebaseMessagingService) service).super$onCreate();
        instance.stopMeasure("Lcom/google/firebase/messaging/FirebaseMessagingService;->onCreate()V");
    }

    public static void safedk_FirebaseMessagingService_onNewToken_af6f76e878c310de398844af6503dbc0(FirebaseMessagingService service,
            String token) {
        Logger.d("FirebaseCloudMessaging|SafeDK: Call> Lcom/google/firebase/messaging/FirebaseMessagingService;->onNewToken(Ljava/lang/String;)V");
        if (!DexBridge.isSDKEnabled("com.google.firebase.messaging")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.google.firebase.messaging",
                "Lcom/google/firebase/messaging/FirebaseMessagingService;->onNewToken(Ljava/lang/String;)V");
        ((LeanplumPushFirebaseMessagingService) service).super$onNewToken(token);
        instance.stopMeasure("Lcom/google/firebase/messaging/FirebaseMessagingService;->onNewToken(Ljava/lang/String;)V");
    }

    public static Map safedk_RemoteMessage_getData_9d251b7910efb1204077739c0aa86d5d(RemoteMessage message) {
        Logger.d("FirebaseCloudMessaging|SafeDK: Call> Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        if (!DexBridge.isSDKEnabled("com.google.firebase.messaging")) {
            return (Map) DexBridge.generateEmptyObject("Ljava/util/Map;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.google.firebase.messaging",
                "Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        Map<String, String> data = message.getData();
        instance.stopMeasure("Lcom/google/firebase/messaging/RemoteMessage;->getData()Ljava/util/Map;");
        return data;
    }

    /**
     * A static method cannot use super, so these private helpers expose the superclass
     * implementations to the static wrappers.
     */
    private void super$onCreate() {
        super.onCreate();
    }

    private void super$onNewToken(String token) {
        super.onNewToken(token);
    }

}
