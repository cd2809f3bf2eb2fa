// Stand-in for the SuperMap iClient map SDK (not served): one bitmap drawn centred on a map point.
package com.supermap.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

public class PointOverlay extends Overlay {
	private Point2D data;
	private Bitmap bitmap;

	public void setData(Point2D data) {
		this.data = data;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		if (data == null || bitmap == null) {
			return;
		}
		PointF p = mapView.toScreen(data);
		canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight() / 2f, null);
	}
}
