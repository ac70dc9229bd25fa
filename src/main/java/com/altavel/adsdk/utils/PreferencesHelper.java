package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    private static PreferencesHelper instance;
    private final SharedPreferences prefs;

    private PreferencesHelper(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("altavel_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new PreferencesHelper(ctx);
        }
        return instance;
    }

    /** True until the SDK has loaded its first ad. */
    public boolean isNeverRun() {
        return prefs.getBoolean("never_run", true);
    }

    public void setNeverRun(boolean neverRun) {
        prefs.edit().putBoolean("never_run", neverRun).apply();
    }
}
