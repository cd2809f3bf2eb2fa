/*
 * Keeps a process-wide stack of live activities. BaseActivity and GaoDeBaseActivity push
 * themselves in onCreate and remove themselves in onDestroy, so the top is the most recently
 * created screen still alive. AppExit pops and finishes them newest first.
 */
package com.belmedor.areabusassistant.base;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 界面栈：记录打开的界面，取当前界面，退出应用
 */
public class ActivityStackControlUtil {

	private static ActivityStackControlUtil instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityStackControlUtil() {
	}

	public static synchronized ActivityStackControlUtil getActivityStackControlUtil() {
		if (instance == null) {
			instance = new ActivityStackControlUtil();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	public void popActivity(Activity activity) {
		// remove rather than pop, because a screen lower in the stack can be destroyed before the
		// top one.
		activityStack.remove(activity);
	}

	/** 栈顶的界面，没有时为 null */
	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.peek();
	}

	/** 关闭所有界面 */
	public void AppExit(Context context) {
		while (!activityStack.isEmpty()) {
			// Popping before finish means the later onDestroy call to popActivity finds nothing to
			// remove, and Stack.remove just returns false.
			activityStack.pop().finish();
		}
	}
}
