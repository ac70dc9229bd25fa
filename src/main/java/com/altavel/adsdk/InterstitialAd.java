/*
 * Loads one interstitial ad from the ad server in the background and holds it until it is shown. A
 * video ad is kept only after its video file has been downloaded, inside the parser on the HTTP
 * worker thread. Showing consumes the ad: html ads go to InterstitialAdActivity through
 * AdActivityContentWrapper, and video ads have their JSON fields copied by type into intent
 * extras. Call loadInterstitialAd again after each show.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.utils.MD5;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.SDKLog;
import com.altavel.adsdk.utils.Utils;
import com.google.littleDog.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InterstitialAd {

    private final Context ctx;
    private final String adpid;
    private JSONObject ad;

    public InterstitialAd(Context ctx, String adpid) {
        this.ctx = ctx;
        this.adpid = adpid;
    }

    /** The ad server's request for one ad of the type at the ad place. */
    static String adUrl(Context ctx, String adpid, String type) {
        // Only adpid is URL-encoded; type is passed as given, and the server address comes from a
        // string resource.
        return ctx.getString(R.string.ad_server) + "/ad?adpid=" + Uri.encode(adpid) + "&type=" + type;
    }

    static File videoFile(String vurl) {
        // Named by the MD5 of the video URL, so a video already on disk is reused by later loads.
        return new File(DownloadService.DL_PATH + MD5.getMD5(vurl) + ".mp4");
    }

    public void loadInterstitialAd() {
        PreferencesHelper.getInstance(ctx).setNeverRun(false);
        HttpUtil.AddTaskToQueueHead(adUrl(ctx, adpid, "interstitial"), 0,
                new HttpUtil.Parser<JSONObject>() {
                    @Override
                    public JSONObject parse(String body) throws Exception {
                        JSONObject result = new JSONObject(body);
                        // a video ad is kept only once its video is on disk
                        if (result.has("vurl")) {
                            File file = videoFile(result.getString("vurl"));
                            // An existing file skips the download; a failed download drops the
                            // whole ad.
                            if (!file.exists() && !HttpUtil.download(result.getString("vurl"), file)) {
                                return null;
                            }
                        }
                        return result;
                    }
                }, new HttpUtil.Callback<JSONObject>() {
                    @Override
                    public void onResult(int requestCode, JSONObject result) {
                        SDKLog.e("InterstitialAd", result == null ? "load failed" : "loaded");
                        // Runs on the main thread; a failed load clears any ad loaded earlier.
                        ad = result;
                    }
                });
    }

    public boolean isInterstitialAdReady() {
        // The file is checked again because it may have been deleted since loading.
        return ad != null && (!ad.has("vurl") || videoFile(ad.optString("vurl")).exists());
    }

    public void showInterstitialAd(Activity activity) {
        if (!isInterstitialAdReady()) {
            return;
        }
        JSONObject shown = ad;
        // Cleared before showing, so an ad is shown at most once, even if starting the activity
        // fails.
        ad = null;
        if (!shown.has("vurl")) {
            InterstitialAdActivity.startActivity(activity,
                    new AdActivityContentWrapper(shown.optString("html")));
            return;
        }
        try {
            Intent i = new Intent(activity, InterstitialAdActivity.class);
            for (Iterator<String> keys = shown.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = shown.get(key);
                // pt maps second strings to URL arrays, e.g. {"5":["u1"]} becomes 5 → [u1]; a
                // non-numeric key throws, is logged below, and nothing is shown.
                if (key.equals("pt")) {
                    JSONObject seconds = (JSONObject) value;
                    HashMap<Integer, ArrayList<String>> pt = new HashMap<>();
                    for (Iterator<String> it = seconds.keys(); it.hasNext(); ) {
                        String second = it.next();
                        pt.put(Integer.valueOf(second), Utils.string2List(seconds.getString(second)));
                    }
                    i.putExtra(key, pt);
                } else if (value instanceof JSONArray) {
                    // Arrays become string lists, and an element that is not a string keeps its
                    // JSON text.
                    i.putStringArrayListExtra(key, Utils.string2List(value.toString()));
                } else if (value instanceof Integer) {
                    // Integers keep their type; every other value, including longs, doubles and
                    // booleans, is passed as a string.
                    i.putExtra(key, (Integer) value);
                } else {
                    i.putExtra(key, String.valueOf(value));
                }
            }
            activity.startActivity(i);
        } catch (Exception e) {
            SDKLog.e("InterstitialAd", "bad ad: " + e);
        }
    }
}
