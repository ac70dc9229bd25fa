/*
 * Checks the SDK's download and install flow: records in the SDK database, downloads queued with
 * DownloadManager, and the package-added and start-up broadcasts that PackageReceiver handles.
 * Host serves each DownloadManager request from the local server and broadcasts DOWNLOAD_COMPLETE
 * for it. Tests either reach the download from a real ad's landing page or insert a Record with
 * record() and call the service or receiver directly. Results are read back as the record's state,
 * the paths the server received, the request count and the intents Host collected for other apps.
 */
package com.google.littleDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.InterstitialAdActivity;
import com.altavel.adsdk.PackageReceiver;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Downloading and installing, through PackageReceiver, Act and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Used both as the record's URL and as the link tapped on the landing page.
     */
    static final String APK = Host.SERVER + "/f/game.apk";
    static final String GAME = "com.example.game";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(5);
    }

    /**
     * Inserts a Record for the stub apk with one tracking URL each for download, install and
     * activation, all under the server's /track path, and returns the row id that state() reads
     * back.
     */
    private long record(int state, String apkmd5) {
        Record record = new Record();
        record.setUrl(APK);
        record.setPkgName(GAME);
        record.setAppname("Example Game");
        record.setApkmd5(apkmd5);
        record.setDownsucc(track("downsucc"));
        record.setInstallsucc(track("installsucc"));
        record.setAppactive(track("appactive"));
        record.setState(state);
        return DatabaseUtils.insertRecord(host.app, record);
    }

    private static String track(String name) {
        // Each tracking field holds a list turned into a string by Utils.list2String; here every
        // list has one element.
        return Utils.list2String(new ArrayList<>(List.of(Host.SERVER + "/track/" + name)));
    }

    private int state(long id) {
        return DatabaseUtils.getRecord(host.app, id).getState();
    }

    @Test
    public void landingDownloadStoresRecordsEnqueuesOnceAndInstalls() throws Exception {
        host.start(MainActivity.class);
        assertTrue(host.runUntil(() -> host.find(InterstitialAdActivity.class) != null, 15000));
        InterstitialAdActivity ad = host.find(InterstitialAdActivity.class);
        // Calls the download listener as a web view would; a toast must follow. The link tap below
        // starts the same apk again.
        ad.onDownloadStart(APK, "", "", "application/vnd.android.package-archive", 516);
        assertNotNull(ShadowToast.getLatestToast());
        WebView page = Host.views(ad.getWindow().getDecorView(), WebView.class).get(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, APK);
        // The tap is tracked as lpgclick; the apk is then fetched through Host's DownloadManager
        // and downsucc is tracked.
        assertTrue(host.got("/track/lpgclick", "/f/game.apk", "/track/downsucc"));
        assertTrue(host.runUntil(() -> !host.others.isEmpty(), 5000));
        // The first intent for another app is an installer intent carrying the apk MIME type.
        assertEquals("application/vnd.android.package-archive", host.others.get(0).getType());
        ShadowDownloadManager dm = Shadow.extract(host.app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Both starts produce only one DownloadManager request, yet two records share the URL and
        // only one of them is marked downloaded.
        assertEquals(1, dm.getRequestCount());
        assertEquals(2, DatabaseUtils.getRecords(host.app, "url = ?", APK).size());
        assertEquals(1, DatabaseUtils.getRecords(host.app, "state = ?", "" + Record.STATE_DOWNLOADED).size());
        // After 1500 more looper ms there is still only one installer intent.
        host.runUntil(() -> false, 300);
        assertEquals(1, host.others.size());
    }

    @Test
    public void wrongApkMd5OpensNoInstaller() throws Exception {
        long id = record(Record.STATE_NEW, "00000000000000000000000000000000");
        // The download still runs, is tracked and reaches STATE_DOWNLOADED, but with this record's
        // apkmd5 no installer intent may reach others.
        DownloadService.actionDownloadStart(host.app, "b", id);
        assertTrue(host.got("/track/downsucc"));
        host.runUntil(() -> false, 300);
        assertEquals(Record.STATE_DOWNLOADED, state(id));
        assertTrue(host.others.isEmpty());
    }

    @Test
    public void packageAddedSendsInstallTracksAndLaunchesTheApp() throws Exception {
        long id = record(Record.STATE_DOWNLOADED, null);
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for the game package so that an intent to launch it can be
        // resolved.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Robolectric registers manifest receivers by their actions alone, so an intent with data
        // would match none: deliver it to the receiver as the system does
        new PackageReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // A package with another name changes neither the record nor others.
        host.runUntil(() -> false, 300);
        assertTrue(host.others.isEmpty());
        assertEquals(Record.STATE_DOWNLOADED, state(id));
        // The matching package sends the install and activation tracks, launches the game's
        // activity and moves the record to STATE_DONE.
        new PackageReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        assertTrue(host.got("/track/installsucc", "/track/appactive"));
        assertEquals(1, host.others.size());
        assertEquals(GAME, host.others.get(0).getComponent().getPackageName());
        assertEquals(Record.STATE_DONE, state(id));
    }

    @Test
    public void startUpAlarmResumesFailedDownloadsOnceRun() throws Exception {
        long id = record(Record.STATE_FAILED, null);
        // The start-up action, addressed to this app's package.
        host.app.sendBroadcast(new Intent("altavel_action_start_up").setPackage(host.app.getPackageName()));
        host.runUntil(() -> false, 300);
        // Before the never-run flag is cleared the failed record stays failed, yet exactly one
        // alarm is set more than 800000 ms of elapsed time ahead, carrying the same action to
        // PackageReceiver.
        assertEquals(Record.STATE_FAILED, state(id));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime() + 800000L);
        Intent startUp = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("altavel_action_start_up", startUp.getAction());
        assertEquals(PackageReceiver.class.getName(), startUp.getComponent().getClassName());
        // With the flag cleared, firing the alarm fetches the apk again and brings the record to
        // STATE_DOWNLOADED; one alarm is still scheduled afterwards.
        PreferencesHelper.getInstance(host.app).setNeverRun(false);
        alarms.fireAlarm(alarm);
        assertTrue(host.got("/f/game.apk"));
        assertTrue(host.runUntil(() -> state(id) == Record.STATE_DOWNLOADED, 5000));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
