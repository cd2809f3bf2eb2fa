/*
 * Builds small views in code for bus markers: either an icon with a caption below it, or text
 * drawn on top of an icon.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 代码生成的小视图
 */
public class ViewUtil {

	/** 车辆小图标，下面一行文字（如"2站"、"进站"） */
	public static View getView2(String text, Context context, int drawableId) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// 4 dp converted to pixels and truncated; for example, 12 px at density 3.0.
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, 0, padding, 0);
		ImageView image = new ImageView(context);
		image.setImageResource(drawableId);
		layout.addView(image);
		TextView textView = new TextView(context);
		textView.setText(text);
		// The single-argument setTextSize is in sp, so the caption scales with the user's font
		// setting.
		textView.setTextSize(11);
		layout.addView(textView);
		return layout;
	}

	/** 车辆小图标，有文字（如满载率）时写在图标上 */
	public static View getView(String text, Context context, int drawableId) {
		TextView view = new TextView(context);
		// The icon is set as the background, so the text draws over it and the view is at least
		// the icon's size.
		view.setBackgroundResource(drawableId);
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		view.setTextSize(10);
		return view;
	}
}
