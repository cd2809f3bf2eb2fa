/*
 * Base for navigation screens built on the AMap navigation SDK. onCreate adds the screen to the
 * activity stack, creates the TtsManager, and registers this screen as a listener on the AMapNavi
 * instance. onDestroy releases the navigation view if a subclass set it, stops navigation, and
 * undoes both registrations. The callbacks defined here do nothing, and onNaviBackClick returns
 * false, for subclasses to override.
 */
package com.belmedor.areabusassistant.gaode;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;

/**
 * 导航界面的基类：导航引擎、导航视图与语音播报。
 * 它不继承 BaseActivity，导航时 BaseActivity.getInstance() 仍是下面的换乘导航界面；
 * 但它记入界面栈，导航界面在上时是当前界面。
 */
public class GaoDeBaseActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {

	protected AMapNaviView mAMapNaviView;
	protected AMapNavi mAMapNavi;
	protected TtsManager mTtsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStackControlUtil.getActivityStackControlUtil().pushActivity(this);
		mTtsManager = new TtsManager();
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		mAMapNavi.addAMapNaviListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mAMapNaviView is left for subclasses to assign, so it may still be null here.
		if (mAMapNaviView != null) {
			mAMapNaviView.onDestroy();
		}
		// Stopping in onDestroy means leaving any navigation screen ends the current navigation.
		mAMapNavi.stopNavi();
		mAMapNavi.removeAMapNaviListener(this);
		ActivityStackControlUtil.getActivityStackControlUtil().popActivity(this);
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onGetNavigationText(int type, String text) {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public boolean onNaviBackClick() {
		return false;
	}
}
