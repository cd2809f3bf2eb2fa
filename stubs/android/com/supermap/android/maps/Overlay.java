// Stand-in for the SuperMap iClient map SDK (not served): something a MapView draws over its layers, in map (Web-Mercator) coordinates.
package com.supermap.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this overlay on the map's canvas, placing map points with mapView.toScreen. */
	protected abstract void draw(Canvas canvas, MapView mapView);

	/** A tap at screen position (x, y); true when this overlay took it. */
	protected boolean onTap(float x, float y, MapView mapView) {
		return false;
	}
}
