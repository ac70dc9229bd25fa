/*
 * Wires an ad SDK into an app: onCreate builds a banner view and starts loading one shared
 * interstitial, and onResume schedules a check five seconds later that shows the interstitial if
 * it has loaded or asks for it again; onPause drops that check while it is pending.
 */
package com.google.littleDog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.altavel.adsdk.AdView;
import com.altavel.adsdk.InterstitialAd;

public class LittleDog {

    static final String ADPID = "1705400001";//传入广告位id
    static final boolean ASK_INTER_AD = true;
    static final boolean ASK_SPLASH_AD = false;

    /**
     * Shared by init_ad and show_ad; init_ad must have set it before show_ad runs.
     */
    static InterstitialAd interstitialAd;

    /** Holds the check that onResume schedules, so that onPause can drop it. */
    static Handler handler;

    public static void onCreate(Context ctx) {

        AdView adView = new AdView(ctx, ADPID);//添加该代码即可

        init_ad(ctx);
    }


    public static void init_ad(final Context ctx) {

        interstitialAd = new InterstitialAd(ctx, ADPID);
        interstitialAd.loadInterstitialAd();
    }


    public static void onResume(final Context ctx) {

        // The Handler binds to the calling thread's looper, so onResume must run on a thread that
        // has one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show_ad(ctx);
            }
        }, 5000);//5s后显示暂停广告
    }


    public static void onPause() {
        handler.removeCallbacksAndMessages(null);
    }


    public static void show_ad(Context ctx) {
        if (interstitialAd.isInterstitialAdReady())//如果广告已缓存好，即可显示
        {
            // The cast requires ctx to be an Activity.
            interstitialAd.showInterstitialAd((Activity) ctx);

        } else {
            //开始请求广告
            interstitialAd.loadInterstitialAd();
        }
    }
}//end class
