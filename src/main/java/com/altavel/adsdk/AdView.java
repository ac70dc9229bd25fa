/*
 * Builds a banner that asks the ad server for a banner ad as soon as it is constructed, through
 * the shared HTTP queue. On the main thread it shows the returned html in itself, pinned to the
 * bottom of the activity, and then fires the ad's impression URLs. Nothing is shown when the
 * request or parse fails or the context is not an Activity.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.SDKLog;
import com.altavel.adsdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/** A banner: constructing it requests the ad and shows it at the bottom of the activity. */
public class AdView extends WebView {

    public AdView(final Context ctx, String adpid) {
        super(ctx);
        // Marks the SDK as having run at request time, before any answer arrives.
        PreferencesHelper.getInstance(ctx).setNeverRun(false);
        HttpUtil.AddTaskToQueueHead(InterstitialAd.adUrl(ctx, adpid, "banner"), 0,
                new HttpUtil.Parser<JSONObject>() {
                    @Override
                    public JSONObject parse(String body) throws Exception {
                        return new JSONObject(body);
                    }
                }, new HttpUtil.Callback<JSONObject>() {
                    @Override
                    public void onResult(int requestCode, JSONObject ad) {
                        if (ad == null || !(ctx instanceof Activity)) {
                            SDKLog.e("AdView", "no banner");
                            return;
                        }
                        show((Activity) ctx, ad);
                    }
                });
    }

    private void show(Activity activity, JSONObject ad) {
        getSettings().setJavaScriptEnabled(true);
        loadDataWithBaseURL("", ad.optString("html"), "text/html", "UTF-8", "");
        // 50 density-independent pixels turned into pixels, e.g. 100 px at density 2.0.
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        activity.addContentView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        JSONArray imp = ad.optJSONArray("imp");
        // A missing imp array becomes an empty list, so no tracking request is queued.
        for (String url : Utils.string2List(imp == null ? "[]" : imp.toString())) {
            HttpUtil.AddTaskToQueueHead(url, 260, new ClickParser(), null);
        }
    }
}
