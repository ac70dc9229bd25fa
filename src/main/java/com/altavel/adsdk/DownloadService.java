/*
 * Keeps each landing-page app download as a database Record and moves it through its states.
 * Action "b" queues one record with the system DownloadManager and "a" requeues all failed ones.
 * The download-complete broadcast checks every downloading record, and "d" handles an installed
 * package. A finished download is marked downloaded, reported, checked against its MD5 and handed
 * to the package installer; an installed package is reported, launched and marked done. Each
 * command is handled on the main thread, and then the service stops itself for that start id.
 */
package com.altavel.adsdk;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.MD5;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.SDKLog;
import com.altavel.adsdk.utils.Utils;

import java.io.File;

/** Downloads the apps that landing pages offer, installs them and reports each step. */
public class DownloadService extends Service {

    /**
     * Downloads land here, named by the MD5 of their URL, so one URL always maps to one file;
     * InterstitialAd stores its videos here too.
     */
    public static String DL_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/altavel/download/";

    /**
     * Starts the service with the action and any extras; onStartCommand dispatches on the action.
     */
    public static void actionDownloadService(Context ctx, String action, Bundle extras) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.setAction(action);
        if (extras != null) {
            i.putExtras(extras);
        }
        ctx.startService(i);
    }

    /**
     * Passes the Record's row id as the "id" extra, which the "b" branch reads back.
     */
    public static void actionDownloadStart(Context ctx, String action, long recordId) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", recordId);
        actionDownloadService(ctx, action, bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service may get a null intent; the action is then null and no branch runs.
        String action = intent == null ? null : intent.getAction();
        SDKLog.e("DownloadService", "action " + action);
        try {
            if ("b".equals(action)) {
                // A missing extra reads as 0, which matches no row because AUTOINCREMENT ids start
                // at 1.
                Record record = DatabaseUtils.getRecord(this, intent.getLongExtra("id", 0));
                if (record != null) {
                    enqueue(record);
                }
            } else if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                downloadComplete();
            } else if ("d".equals(action)) {
                packageAdded(intent.getStringExtra("pkg"));
            } else if ("a".equals(action)) {
                for (Record record : DatabaseUtils.getRecords(this, "state = ?",
                        String.valueOf(Record.STATE_FAILED))) {
                    enqueue(record);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the service still stops below.
            SDKLog.e("DownloadService", action + " failed: " + e);
        }
        stopSelf(startId);
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    private static File apkFile(Record record) {
        // The name comes from the URL, not the row, so requeuing a failed record reuses the same
        // path.
        return new File(DL_PATH + MD5.getMD5(record.getUrl()) + ".apk");
    }

    private void enqueue(Record record) {
        new File(DL_PATH).mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(record.getUrl()));
        request.setTitle(record.getAppname());
        request.setDestinationUri(Uri.fromFile(apkFile(record)));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The DownloadManager id is kept so downloadComplete can look up this download's status.
        record.setDlid(dm.enqueue(request));
        record.setState(Record.STATE_DOWNLOADING);
        DatabaseUtils.updateRecord(this, record);
        SDKLog.e("DownloadService", "downloading " + record.getUrl());
    }

    private void downloadComplete() {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Checks every downloading record, not only the one the broadcast names, because the
        // broadcast's id is not read here.
        for (Record record : DatabaseUtils.getRecords(this, "state = ?",
                String.valueOf(Record.STATE_DOWNLOADING))) {
            // An id that DownloadManager no longer knows counts as failed; a running, pending or
            // paused download keeps its state until a later broadcast.
            int status = DownloadManager.STATUS_FAILED;
            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(record.getDlid()))) {
                if (c.moveToFirst()) {
                    status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                record.setState(Record.STATE_DOWNLOADED);
                DatabaseUtils.updateRecord(this, record);
                send(record.getDownsucc());
                install(record);
            } else if (status == DownloadManager.STATUS_FAILED) {
                record.setState(Record.STATE_FAILED);
                DatabaseUtils.updateRecord(this, record);
                SDKLog.e("DownloadService", "download failed " + record.getUrl());
            }
        }
    }

    private void install(Record record) {
        File file = apkFile(record);
        String md5 = record.getApkmd5();
        // An empty or absent expected MD5 skips the check; an unreadable file hashes to null,
        // which never matches.
        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(MD5.getFileMD5(file))) {
            SDKLog.e("DownloadService", "md5 mismatch, not installed: " + file);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    private void packageAdded(String pkg) {
        // Rows come newest first, and the return below handles only the first match, so one
        // install is credited to one record.
        for (Record record : DatabaseUtils.getRecords(this, "pkg = ? AND state != ?",
                pkg, String.valueOf(Record.STATE_DONE))) {
            send(record.getInstallsucc());
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
            // Reported after the launch attempt, whether or not the package has a launchable
            // activity.
            send(record.getAppactive());
            record.setState(Record.STATE_DONE);
            DatabaseUtils.updateRecord(this, record);
            return;
        }
    }

    /**
     * urls is a JSON array string; text that does not parse yields no requests.
     */
    private static void send(String urls) {
        for (String url : Utils.string2List(urls)) {
            HttpUtil.AddTaskToQueueHead(url, 260, new ClickParser(), null);
        }
    }
}
