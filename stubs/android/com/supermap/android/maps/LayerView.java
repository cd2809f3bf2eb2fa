// Stand-in for the SuperMap iClient map SDK (not served): a base-map layer of a MapView; it keeps its service URL and scales, and draws a plain ground with no tiles.
package com.supermap.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class LayerView extends View {
	private String url;
	private double[] scales;

	public LayerView(Context context) {
		super(context);
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setScales(double[] scales) {
		this.scales = scales;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
	}
}
