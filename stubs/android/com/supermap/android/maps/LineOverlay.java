// Stand-in for the SuperMap iClient map SDK (not served): a polyline through map points, drawn with the given paint.
package com.supermap.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class LineOverlay extends Overlay {
	private final List<Point2D> points = new ArrayList<Point2D>();
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showPoints = true;

	public LineOverlay() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
	}

	public void setLinePaint(Paint paint) {
		linePaint = paint;
	}

	/** Whether each vertex is also marked with a dot. */
	public void setShowPoints(boolean showPoints) {
		this.showPoints = showPoints;
	}

	public void setData(List<Point2D> data) {
		points.clear();
		if (data != null) {
			points.addAll(data);
		}
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF p = mapView.toScreen(points.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
			if (showPoints) {
				canvas.drawCircle(p.x, p.y, linePaint.getStrokeWidth(), linePaint);
			}
		}
		canvas.drawPath(path, linePaint);
	}
}
