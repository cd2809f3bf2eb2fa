/*
 * Shared base for the app's screens. onCreate prepares the CollectRms store and FinalDb handle
 * that subclasses use, and registers the screen in ActivityStackControlUtil; onDestroy undoes the
 * registration. The static context is reassigned in onCreate and onResume, so getInstance returns
 * whichever BaseActivity was last created or resumed. The remaining methods are toast, dialog,
 * colour and navigation helpers, for example openActivity, which attaches an optional Bundle as
 * intent extras.
 */
package com.belmedor.areabusassistant.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.util.CollectRms;

import net.tsz.afinal.FinalDb;

/**
 * 所有界面的基类：当前界面、本地存储、数据库与常用对话框
 */
public class BaseActivity extends FragmentActivity {

	/** 最近显示的界面 */
	public static Context context;
	public CollectRms crm;
	public FinalDb finalDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses call super.onCreate first, so crm, finalDb and context are ready before their
		// own setup runs.
		context = this;
		crm = new CollectRms(this);
		finalDb = AppDBUtil.getAppDBUtil(this).getFinalDb();
		ActivityStackControlUtil.getActivityStackControlUtil().pushActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		context = this;
	}

	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.getActivityStackControlUtil().popActivity(this);
		super.onDestroy();
	}

	/** 最近创建或回到前台的界面 */
	public static BaseActivity getInstance() {
		// This class only ever assigns its own instances to context, which keeps this cast valid.
		// Before any screen is created it returns null.
		return (BaseActivity) context;
	}

	public static int getAppColor(int colorResId) {
		return AppContext.getInstance().getResources().getColor(colorResId);
	}

	public static Drawable getAppDrawable(Context context, int drawableResId) {
		return context.getResources().getDrawable(drawableResId);
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/** 显示进度对话框，有取消监听时可取消 */
	public ProgressDialog showProgressDialog(String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// The dialog is cancelable only when a listener is given, and it is indeterminate either
		// way.
		return ProgressDialog.show(this, title, message, true, cancelListener != null, cancelListener);
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/** 透明状态栏 */
	public static void transparentStateBar(Activity activity) {
		// The translucent-status flag exists from KitKat (API 19) on, so older versions are left
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
