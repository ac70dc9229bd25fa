package com.google.littleDog;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.altavel.adsdk.InterstitialAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity against the stubs/ ad server in real time, printing the SDK's log
 * and the requests the server receives, then taps the landing page's apk link.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host(1);
        host.start(MainActivity.class);
        host.runUntil(() -> landing(host) != null, 30000);
        WebView landing = landing(host);
        if (landing != null) {
            System.out.println("landing page shown; tapping its apk link");
            shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, Host.SERVER + "/f/game.apk");
            host.runUntil(() -> !host.others.isEmpty(), 10000);
        }
        System.out.println("intents for other apps: " + host.others);
        Host.stopServer();
    }

    static WebView landing(Host host) {
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        if (ad == null) {
            return null;
        }
        for (WebView view : Host.views(ad.getWindow().getDecorView(), WebView.class)) {
            if (((View) view.getParent()).getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }
}
