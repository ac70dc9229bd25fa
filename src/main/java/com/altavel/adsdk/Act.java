/*
 * Handles broadcast intents for an ad SDK. A package install is forwarded to DownloadService as
 * action "d" with the package name, and a download-complete intent is forwarded as is. Action "a"
 * with src 1 is sent when PreferencesHelper reports isNeverRun as false. Each call that reaches
 * the alarm step re-arms a 15-minute wake-up alarm that broadcasts altavel_action_start_up to
 * PackageReceiver, so this method runs again periodically.
 */
package com.altavel.adsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.SDKLog;

public class Act {

	/*
	 * 安装相关操作
	 */
	public static void onReceive(Context ctx, Intent intent) {
		// The intent must carry an action, since equals is called on it below.
		String action = intent.getAction();
		SDKLog.e("ACT--action------------", action);
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			SDKLog.e("ACT--action------------", action);
			Uri uri = intent.getData();
			String packageName = null;
	
			if (uri != null) {
				packageName = uri.getSchemeSpecificPart();
			}
			if (packageName != null) {
				// Keeps only the text after the first colon, so a:b.c becomes b.c.
				if (packageName.contains(":")) {
					packageName = packageName.subSequence(
							packageName.indexOf(":") + 1, packageName.length())
							.toString();
				}
				Bundle bundle = new Bundle();
				bundle.putString("pkg", packageName);
				DownloadService.actionDownloadService(ctx,
						"d", bundle);
			}
		} else if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
			DownloadService.actionDownloadService(ctx, "android.intent.action.DOWNLOAD_COMPLETE",
					null);
		}
		// 处理第一次游戏和SDK的关联的第一次启动的进程
		if (!PreferencesHelper.getInstance(ctx).isNeverRun()) {
			Bundle bundle = new Bundle();
			bundle.putInt("src", 1);
			DownloadService
					.actionDownloadService(
							ctx,
							"a",
							bundle);
		}

		// 删除上一个闹钟并设置新的15分钟之后的闹钟，用Intent Action 设置
		try {
			Intent i = new Intent(ctx, PackageReceiver.class);
			i.setAction("altavel_action_start_up");
			i.setPackage(ctx.getPackageName());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			AlarmManager alarmMgr = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			if (action.equals("altavel_action_start_up")) {
				PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// Request code 1 with an equal intent matches the earlier alarm, so cancel removes
				// it before the new one is set.
				alarmMgr.cancel(pi);
				// Measured on the elapsed-realtime clock and able to wake the device.
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
			}else {
				// FLAG_NO_CREATE yields null when no matching PendingIntent exists; both branches
				// then rebuild, cancel and set the alarm alike.
				PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i,
						PendingIntent.FLAG_NO_CREATE);
				if(pi == null)
				{
					pi = PendingIntent.getBroadcast(ctx, 1, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					alarmMgr.cancel(pi);
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
									pi);
				}else {
					pi = PendingIntent.getBroadcast(ctx, 1, i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					alarmMgr.cancel(pi);
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
									pi);
				}
			}
		} catch (Exception e) {
			// An alarm failure is only logged; the forwarding above has already happened.
			e.printStackTrace();
		}
	}
}
