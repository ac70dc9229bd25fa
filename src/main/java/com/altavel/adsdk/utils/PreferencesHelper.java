/*
 * Wraps the SDK's private shared preferences, one instance per application context, and stores
 * whether the SDK has run.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    private static PreferencesHelper instance;
    private final Context app;
    private final SharedPreferences prefs;

    private PreferencesHelper(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("altavel_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesHelper getInstance(Context ctx) {
        // Rebuilt when a different application context arrives, compared by identity.
        if (instance == null || instance.app != ctx.getApplicationContext()) {
            instance = new PreferencesHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /** True until the SDK has loaded its first ad. */
    public boolean isNeverRun() {
        // A missing key reads as true, so a fresh install counts as never run.
        return prefs.getBoolean("never_run", true);
    }

    public void setNeverRun(boolean neverRun) {
        // apply writes to disk asynchronously, but the new value is readable at once.
        prefs.edit().putBoolean("never_run", neverRun).apply();
    }
}
