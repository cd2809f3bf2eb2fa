// Stand-in for the AMap navigation SDK (native, not served): the navigation screen's view, showing the route length and the latest guidance, with close and back buttons.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Child tree: a vertical panel of [title, guidance, route length, state, map area, bottom bar]; the
 * bar's first child holds [close button, separator, back button]. Both buttons ask the view's
 * listener (onNaviBackClick).
 */
public class AMapNaviView extends FrameLayout {
	private final TextView guidance;
	private final TextView length;
	private final TextView state;
	private AMapNaviViewListener viewListener;
	private AMapNavi navi;

	private final AMapNaviListener naviListener = new AMapNaviListener() {
		@Override
		public void onInitNaviSuccess() {
		}

		@Override
		public void onCalculateRouteSuccess() {
			length.setText("全程" + navi.getRouteLength() + "米");
		}

		@Override
		public void onGetNavigationText(int type, String text) {
			guidance.setText(text);
		}

		@Override
		public void onArriveDestination() {
			state.setText("已到达");
		}
	};

	public AMapNaviView(Context context) {
		this(context, null);
	}

	public AMapNaviView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(text(context, "步行导航"));
		guidance = text(context, "");
		panel.addView(guidance);
		length = text(context, "");
		panel.addView(length);
		state = text(context, "导航中");
		panel.addView(state);
		panel.addView(new View(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(context);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(button(context, "关闭"));
		buttons.addView(new View(context), new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
		buttons.addView(button(context, "返回"));
		bar.addView(buttons);
		panel.addView(bar);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private static TextView text(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		return view;
	}

	private Button button(Context context, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewListener != null) {
					viewListener.onNaviBackClick();
				}
			}
		});
		return button;
	}

	public void setAMapNaviViewListener(AMapNaviViewListener listener) {
		viewListener = listener;
	}

	public void onCreate(Bundle savedInstanceState) {
		navi = AMapNavi.getInstance(getContext());
		navi.addAMapNaviListener(naviListener);
	}

	public void onDestroy() {
		if (navi != null) {
			navi.removeAMapNaviListener(naviListener);
		}
	}
}
