// Stand-in for the SuperMap iClient map SDK (not served): moves and zooms its MapView.
package com.supermap.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.zoomTo(zoom);
	}

	public void setCenter(Point2D center) {
		mapView.moveTo(center);
	}

	/** Moves to the point at once (nothing is animated). */
	public void animateTo(Point2D center) {
		mapView.moveTo(center);
	}
}
