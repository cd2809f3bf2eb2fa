// Stand-in for the SuperMap iClient map SDK (not served): a marked map point with a title and a snippet.
package com.supermap.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final Point2D point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(Point2D point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public Point2D getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The item's own marker; without one its overlay's default marker is drawn. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
