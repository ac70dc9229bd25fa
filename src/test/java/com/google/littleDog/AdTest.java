/*
 * Drives MainActivity through Host against the local ad server and checks what the ad SDK
 * requests, shows and reports: the banner impression, the interstitial cache, tracking of the
 * video's play, the close dialog, landing-page links and an HTML ad. Each test makes a new Host at
 * speed 5, so the 6000 ms video duration Host gives every media source plays in about 1.2 real
 * seconds. Assertions wait through runUntil or got, which advance the main looper and bring up the
 * services and activities the SDK starts. Close buttons and web views are found by walking the ad
 * activity's view tree with Host.views, and listener events pile up in heard in call order.
 */
package com.google.littleDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.altavel.adsdk.AdView;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.InterstitialAd;
import com.altavel.adsdk.InterstitialAdActivity;
import com.altavel.adsdk.VideoAd;
import com.altavel.adsdk.utils.MD5;
import com.altavel.adsdk.utils.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Loading and showing ads, from MainActivity against the stubs/ ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * Where the fetched video is expected: the download directory, the MD5 of the video's server
     * URL, then .mp4. The failing-video test registers its exception for this same path.
     */
    static final File VIDEO = new File(DownloadService.DL_PATH + MD5.getMD5(Host.SERVER + "/f/video.mp4") + ".mp4");

    private Host host;
    /**
     * Event names from the video listener, appended in the order the callbacks arrive; tests check
     * its first entry, its last entry and its size.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Speed 5: each 20 ms real sleep in runUntil idles the looper for 100 ms.
        host = new Host(5);
        // Installed on the VideoAd singleton before each test so that events from the ad activity,
        // which is started later, reach heard.
        VideoAd.getInstance().setVideoAdListener(new VideoAd.VideoAdListener() {
            public void onVideoAdStart() { heard.add("start"); }
            public void onVideoAdProgress(int current, int max) { heard.add("progress " + current); }
            public void onVideoAdComplete() { heard.add("complete"); }
            public void onVideoAdFailed(String why) { heard.add("failed"); }
        });
    }

    /**
     * Returns the first ImageButton in the held InterstitialAdActivity. It returns null when host
     * holds no such activity or the activity has no image button yet, so tests poll it until it is
     * non-null.
     */
    private ImageButton closeButton() {
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        List<ImageButton> buttons = ad == null ? new ArrayList<>() : Host.views(ad.getWindow().getDecorView(), ImageButton.class);
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    @Test
    public void startShowsBannerAndCachesInterstitial() throws Exception {
        MainActivity main = host.start(MainActivity.class);
        assertTrue(host.got("/track/banner-imp", "/ad?adpid=1705400001&type=interstitial"));
        // Exactly one AdView must be found anywhere in the activity's view tree.
        assertEquals(1, Host.views(main.getWindow().getDecorView(), AdView.class).size());
        // The interstitial must report ready within ten real seconds, and by then its video must
        // be on disk at VIDEO.
        assertTrue(host.runUntil(() -> LittleDog.interstitialAd.isInterstitialAdReady(), 10000));
        assertTrue(VIDEO.exists());
        assertFalse(PreferencesHelper.getInstance(main).isNeverRun());
    }

    @Test
    public void failedLoadStaysNotReadyAndShowAsksAgain() throws Exception {
        // With the server down the first ad request cannot reach it; 300 real ms is 1500 looper ms
        // at speed 5.
        Host.stopServer();
        host.start(MainActivity.class);
        host.runUntil(() -> false, 300);
        assertFalse(LittleDog.interstitialAd.isInterstitialAdReady());
        // No request is recorded while the server is down, so a match after the restart can only
        // come from a request sent afterwards. The ad must then become ready without its activity
        // being opened.
        Host.startServer();
        assertTrue(host.got("/ad?adpid=1705400001&type=interstitial"));
        assertTrue(host.runUntil(() -> LittleDog.interstitialAd.isInterstitialAdReady(), 10000));
        assertNull(host.find(InterstitialAdActivity.class));
    }

    @Test
    public void videoAdTracksItsPlayThenShowsLanding() throws Exception {
        host.start(MainActivity.class);
        // AppStart.landing returns a web view only when its parent is visible; the test treats
        // that as the landing page replacing the video.
        assertTrue(host.runUntil(() -> AppStart.landing(host) != null, 20000));
        // Tracking expected over the play. requested matches by prefix, so the ms values given
        // here must begin the recorded paths.
        assertTrue(host.got("/track/vs?ms=0", "/track/pt2?ms=2", "/track/vc", "/track/imp"));
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        // The close button is itself an ImageButton, so any other ImageView counts as the logo.
        assertTrue(Host.views(ad.getWindow().getDecorView(), ImageView.class).stream()
                .anyMatch(v -> !(v instanceof ImageButton))); // the logo
        closeButton().performClick();
        assertTrue(host.got("/track/lpgclose"));
        // A play that runs to its end sends no /track/vi; the early-close test expects one.
        assertFalse(Host.requested("/track/vi"));
        assertEquals("start", heard.get(0));
        assertTrue(heard.contains("progress 2"));
        assertEquals("complete", heard.get(heard.size() - 1));
    }

    @Test
    public void closingBeforeTheEndAsksFirst() throws Exception {
        host.start(MainActivity.class);
        // The close button appears while the video plays, and progress 2 shows playback has begun.
        assertTrue(host.runUntil(() -> closeButton() != null, 15000));
        assertTrue(heard.contains("progress 2"));
        closeButton().performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Events counted at the moment the dialog opens.
        int heardWhenPaused = heard.size();
        // 400 real ms is 2000 looper ms; no new events in that time shows playback is held while
        // the dialog is up.
        host.runUntil(() -> false, 400);
        assertEquals(heardWhenPaused, heard.size());
        // The positive button resumes play, so new events must follow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> heard.size() > heardWhenPaused, 5000));
        // The second close answered with the negative button ends the ad: /track/vi is sent, the
        // activity is torn down and completion is never tracked.
        closeButton().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.got("/track/vi"));
        assertNull(host.find(InterstitialAdActivity.class));
        assertFalse(Host.requested("/track/vc"));
    }

    @Test
    public void failingVideoReportsAndCloses() throws Exception {
        // Makes the shadow media player throw when it is given the video's path, so preparing the
        // video fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO.getPath()), new IOException("bad video"));
        host.start(MainActivity.class);
        assertTrue(host.runUntil(() -> heard.contains("failed"), 15000));
        // After the failure is reported, the ad activity must finish and be removed by Host.
        assertTrue(host.runUntil(() -> host.find(InterstitialAdActivity.class) == null, 5000));
    }

    @Test
    public void landingLinksLoadOrOpenOtherApps() throws Exception {
        host.start(MainActivity.class);
        assertTrue(host.runUntil(() -> host.find(InterstitialAdActivity.class) != null, 15000));
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        WebView page = Host.views(ad.getWindow().getDecorView(), WebView.class).get(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // An http link from the landing page is loaded in the same web view.
        client.shouldOverrideUrlLoading(page, Host.SERVER + "/f/more.html");
        assertEquals(Host.SERVER + "/f/more.html", shadowOf(page).getLastLoadedUrl());
        // A tel: link is taken over (true) and leaves the ad open; the market: link then finishes
        // it. Both intents carry no component of this app, so Host puts them in others.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"));
        assertFalse(ad.isFinishing());
        client.shouldOverrideUrlLoading(page, "market://details?id=com.example.game");
        assertTrue(ad.isFinishing());
        assertTrue(host.runUntil(() -> host.others.size() == 2, 2000));
        for (Intent i : host.others) {
            assertEquals(Intent.ACTION_VIEW, i.getAction());
        }
        assertTrue(host.others.stream().anyMatch(i -> i.getData().equals(Uri.parse("tel:10086"))));
        assertTrue(host.others.stream().anyMatch(i -> "market".equals(i.getScheme())));
    }

    @Test
    public void htmlAdShowsThroughItsWrapper() throws Exception {
        MainActivity main = host.start(MainActivity.class);
        // Replaces the shared interstitial with one for placement 1705400002, which the test
        // expects to be an HTML ad, and loads it.
        LittleDog.interstitialAd = new InterstitialAd(main, "1705400002");
        LittleDog.interstitialAd.loadInterstitialAd();
        assertTrue(host.runUntil(() -> closeButton() != null, 15000));
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        WebView html = Host.views(ad.getWindow().getDecorView(), WebView.class).get(0);
        // The last URL loaded into the ad's web view must be the javascript:getShowUrl() call.
        assertEquals("javascript:getShowUrl()", shadowOf(html).getLastLoadedUrl());
        closeButton().performClick();
        // Closing destroys the HTML web view and finishes the activity.
        assertTrue(shadowOf(html).wasDestroyCalled());
        assertTrue(ad.isFinishing());
    }
}
