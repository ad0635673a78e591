/*
 * Keeps a device's push token in app-private preferences and reports it to the URL from
 * Leanplum.getApiUrl with a form-encoded POST. Every network step goes through
 * LeanplumNetworkBridge. Any failure, including a refused response, ends in Util.handleException
 * instead of reaching the caller.
 */
package com.leanplum;

import android.content.Context;

import com.leanplum.internal.Log;
import com.leanplum.internal.Util;
import com.safedk.android.internal.partials.LeanplumNetworkBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Firebase Cloud Messaging as Leanplum's push provider.
 */
public class LeanplumFcmProvider {

    public static final String PREFERENCES = "__leanplum_push__";
    public static final String TOKEN_KEY = "fcm_token";

    public void storePreferences(Context context, String token) {
        // apply() writes to disk asynchronously, but a later read through the same preferences
        // sees the token at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).apply();
    }

    /**
     * Registers the device's token with Leanplum's API; a failure is handled, not thrown.
     */
    public void onRegistrationIdReceived(Context context, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) LeanplumNetworkBridge.urlOpenConnection(new URL(Leanplum.getApiUrl()));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = LeanplumNetworkBridge.urlConnectionGetOutputStream(connection)) {
                // The token is URL-encoded, so "a b" is sent as "a+b"; a null token throws here
                // and is caught below.
                out.write(("action=registerDevice&registrationId=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = LeanplumNetworkBridge.httpUrlConnectionGetResponseCode(connection);
            LeanplumNetworkBridge.httpUrlConnectionDisconnect(connection);
            // Only 200 counts as success; any other code becomes an exception, so it takes the
            // same logging path as a network error.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Registration refused with HTTP " + responseCode);
            }
            Log.i("Device registered for push.");
        } catch (Throwable t) {
            Util.handleException(t);
        }
    }
}
