// Stand-in for the SuperMap iClient map SDK (not served): a plain map view keeping centre, zoom, layers and overlays; drags pan it, taps reach the overlays, and its listeners hear of every move and zoom.
package com.supermap.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Web-Mercator map: at zoom z one pixel is 156543.03392804097 / 2^z metres (256-pixel tiles).
 * The centre starts at (0, 0) and the zoom at 0.
 */
public class MapView extends ViewGroup {

	public interface MapViewEventListener {
		void zoomStart(MapView mapView);

		void zoomEnd(MapView mapView);

		void moveStart(MapView mapView);

		void move(MapView mapView);

		void moveEnd(MapView mapView);

		void touch(MapView mapView);

		void longTouch(MapView mapView);

		void mapLoaded(MapView mapView);
	}

	private static final double RESOLUTION_ZOOM_0 = 156543.03392804097;
	private static final int MAX_ZOOM = 18;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final List<MapViewEventListener> listeners = new ArrayList<MapViewEventListener>();
	private final MapController controller = new MapController(this);
	private Point2D center = new Point2D(0, 0);
	private int zoom;
	private boolean builtInZoomControls = true;
	private int cacheSize;
	private boolean loaded;
	private volatile boolean destroyed;

	private float downX, downY, lastX, lastY;
	private long downTime;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void addLayer(LayerView layer) {
		addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Kept; there are no drawn zoom buttons either way. */
	public void setBuiltInZoomControls(boolean show) {
		builtInZoomControls = show;
	}

	/** Kept; no tiles are fetched, so nothing is cached. */
	public void setCacheSize(int size) {
		cacheSize = size;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void addMapViewEventListener(MapViewEventListener listener) {
		listeners.add(listener);
	}

	public Point2D getCenter() {
		return new Point2D(center.x, center.y);
	}

	public void zoomIn() {
		zoomTo(zoom + 1);
	}

	public void zoomOut() {
		zoomTo(zoom - 1);
	}

	/** Releases the listeners; safe to call from any thread. */
	public void destroy() {
		destroyed = true;
	}

	/** The screen position of a map point. */
	PointF toScreen(Point2D point) {
		double resolution = resolution();
		return new PointF((float) (getWidth() / 2.0 + (point.x - center.x) / resolution),
				(float) (getHeight() / 2.0 - (point.y - center.y) / resolution));
	}

	private double resolution() {
		return RESOLUTION_ZOOM_0 / Math.pow(2, zoom);
	}

	void zoomTo(int level) {
		level = Math.max(0, Math.min(MAX_ZOOM, level));
		if (level == zoom) {
			return;
		}
		for (MapViewEventListener l : listeners()) {
			l.zoomStart(this);
		}
		zoom = level;
		invalidate();
		for (MapViewEventListener l : listeners()) {
			l.zoomEnd(this);
		}
	}

	void moveTo(Point2D point) {
		for (MapViewEventListener l : listeners()) {
			l.moveStart(this);
		}
		center = new Point2D(point.x, point.y);
		invalidate();
		for (MapViewEventListener l : listeners()) {
			l.move(this);
		}
		for (MapViewEventListener l : listeners()) {
			l.moveEnd(this);
		}
	}

	private List<MapViewEventListener> listeners() {
		return destroyed ? new ArrayList<MapViewEventListener>() : new ArrayList<MapViewEventListener>(listeners);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
		if (!loaded && getChildCount() > 0) {
			loaded = true;
			for (MapViewEventListener listener : listeners()) {
				listener.mapLoaded(this);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this);
		}
	}

	/** A drag pans the map (moveStart, move..., moveEnd); a short touch without drag is a tap on the overlays, a long one a long touch. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			downTime = event.getEventTime();
			dragging = false;
			for (MapViewEventListener l : listeners()) {
				l.touch(this);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
				dragging = true;
				for (MapViewEventListener l : listeners()) {
					l.moveStart(this);
				}
			}
			if (dragging) {
				double resolution = resolution();
				center = new Point2D(center.x - (event.getX() - lastX) * resolution,
						center.y + (event.getY() - lastY) * resolution);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				for (MapViewEventListener l : listeners()) {
					l.move(this);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				for (MapViewEventListener l : listeners()) {
					l.moveEnd(this);
				}
			} else if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
				for (MapViewEventListener l : listeners()) {
					l.longTouch(this);
				}
			} else {
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
