package com.melbelix.pchworld;

import android.app.Application;

import com.safedk.android.SafeDK;

/**
 * The app's start: SafeDK begins monitoring before any SDK runs.
 */
public class PchWorldApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, every SafeDK switch reads as on.
        SafeDK.start(this);
    }
}
