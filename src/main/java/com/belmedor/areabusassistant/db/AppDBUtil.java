/*
 * Holds the application context and returns a FinalDb for it, calling FinalDb.create on every
 * getFinalDb. The singleton is rebuilt when a caller passes a context whose application context
 * differs from the one stored.
 */
package com.belmedor.areabusassistant.db;

import android.content.Context;

import net.tsz.afinal.FinalDb;

/**
 * 应用数据库：与 FinalDb.create(context) 是同一个库
 */
public class AppDBUtil {

	private static AppDBUtil instance;
	private final Context context;

	private AppDBUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AppDBUtil getAppDBUtil(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppDBUtil(context);
		}
		return instance;
	}

	public FinalDb getFinalDb() {
		return FinalDb.create(context);
	}
}
