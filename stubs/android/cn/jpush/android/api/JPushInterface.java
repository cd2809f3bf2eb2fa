// Stand-in for the JPush push-service SDK: no push connection, it only keeps whether push is stopped.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
	private static boolean stopped;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		// No service to log from.
	}

	public static void init(Context context) {
		// No service to connect to; push starts out running.
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	/** Whether stopPush was called more recently than resumePush. */
	public static boolean isPushStopped(Context context) {
		return stopped;
	}
}
