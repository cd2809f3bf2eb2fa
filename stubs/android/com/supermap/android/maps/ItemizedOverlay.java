// Stand-in for the SuperMap iClient map SDK (not served): markers at map points, each tappable, drawn with the item's marker or the default one.
package com.supermap.android.maps;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay extends Overlay {

	public interface OnClickListener {
		void onClicked(ItemizedOverlay overlay, OverlayItem item);
	}

	protected final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Drawable defaultMarker;
	private OnClickListener onClickListener;

	protected ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	/** Where the item's marker is drawn: centred above its point, the point at the bottom edge. */
	private Rect bounds(OverlayItem item, MapView mapView) {
		Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
		if (marker == null || item.getPoint() == null) {
			return null;
		}
		PointF p = mapView.toScreen(item.getPoint());
		int w = Math.max(marker.getIntrinsicWidth(), 1);
		int h = Math.max(marker.getIntrinsicHeight(), 1);
		return new Rect((int) p.x - w / 2, (int) p.y - h, (int) p.x - w / 2 + w, (int) p.y);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		for (OverlayItem item : items) {
			Rect r = bounds(item, mapView);
			if (r != null) {
				Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
				marker.setBounds(r);
				marker.draw(canvas);
			}
		}
	}

	/** The topmost item whose marker holds the tap goes to the click listener. */
	@Override
	protected boolean onTap(float x, float y, MapView mapView) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Rect r = bounds(items.get(i), mapView);
			if (r != null && r.contains((int) x, (int) y)) {
				if (onClickListener != null) {
					onClickListener.onClicked(this, items.get(i));
				}
				return true;
			}
		}
		return false;
	}
}
