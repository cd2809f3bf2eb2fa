/*
 * Static helpers that ask Android system services about network, location, notification and
 * process state, plus one conversion from sp to pixels.
 */
package com.belmedor.areabusassistant.util;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import java.util.List;

/**
 * 应用与系统状态
 */
public class AppUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network instead of throwing.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/** GPS 或 AGPS（网络定位）是否打开 */
	public static boolean isGPSAGPSOpen(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either provider being enabled counts as open, so network location alone returns true.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** 通知是否打开；没打开时提示用户去打开（上车、下车提醒靠通知） */
	public static boolean isOpenNotification(Context context) {
		// This reads the app-wide notification switch. When it is off, a long toast is shown as a
		// side effect, so the caller must be on a thread that can show a Toast.
		boolean open = NotificationManagerCompat.from(context).areNotificationsEnabled();
		if (!open) {
			Toast.makeText(context, "请在系统设置中打开本应用的通知，以便收到提醒", Toast.LENGTH_LONG).show();
		}
		return open;
	}

	public static int sp2px(Context context, int sp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 14 sp at
		// scaledDensity 2.75 gives 38.5 + 0.5, which is 39.
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/** 应用是否已退到后台：本应用的进程不在前台 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only this app's own process entry is checked. If the list is null or lacks that entry,
		// the app is treated as being in the foreground.
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					// Any importance other than FOREGROUND, such as visible or service, counts as
					// background.
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
