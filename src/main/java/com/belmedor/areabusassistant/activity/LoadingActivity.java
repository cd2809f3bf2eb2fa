/*
 * Splash screen that calls LocationUtil.startLoction and AllLineInfo.getAllLines, records the
 * screen size, then after 1500 ms replaces itself with MainActivity using a slide transition. The
 * delayed task is posted on the handler field, which onDestroy clears.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.LocationUtil;

public class LoadingActivity extends BaseActivity {

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transparentStateBar(this);
		context=this;
		setContentView(R.layout.activity_loading);
		LocationUtil.startLoction(getApplicationContext());
		AllLineInfo.getAllLines(context);
		startActivityDelayed();
		Constants.getScreenWH(this);

	}


	private void startActivityDelayed() {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// finish keeps Back from returning to the splash, and overridePendingTransition,
				// called right after the switch, sets its animation.
				startActivity(new Intent(context, MainActivity.class));
				finish();
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		}, 1500);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash screen closed within the delay opens nothing.
		handler.removeCallbacksAndMessages(null);
	}
}
