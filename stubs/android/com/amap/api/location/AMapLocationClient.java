// Stand-in for the AMap location SDK (not served): GPS fixes from Android's LocationManager, reported in GCJ-02, with circular geofences.
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Listens to the GPS provider on the main looper while started. Every fix is reported to the
 * AMapLocationListener in GCJ-02 with error code 0; no minimum interval is asked of the provider,
 * so each fix it delivers is reported. After the listener, every geofence is checked against the
 * fix: entering fires the fence's PendingIntent with int extra "event" = 1, leaving with 2, and the
 * String extra "fenceid".
 */
public class AMapLocationClient {
	private static final int ERROR_NO_LOCATION_ACCESS = 1;
	private static final double EARTH_RADIUS = 6378137.0;

	private final Context context;
	private final LocationManager locationManager;
	private final List<Fence> fences = new ArrayList<>();
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private boolean started;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}
	};

	public AMapLocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		if (started) {
			return;
		}
		if (locationManager == null) {
			reportError("no location service");
			return;
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper());
			started = true;
		} catch (SecurityException e) {
			reportError("location permission missing: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			reportError("no GPS provider: " + e.getMessage());
		}
	}

	public void stopLocation() {
		if (started && locationManager != null) {
			locationManager.removeUpdates(gpsListener);
		}
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void onDestroy() {
		stopLocation();
		fences.clear();
		listener = null;
	}

	/**
	 * Adds a circular fence around (latitude, longitude), GCJ-02 degrees, of radius metres.
	 * expiration is in milliseconds from now; a negative value never expires.
	 */
	public void addGeoFenceAlert(String fenceId, double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		long expiresAt = expiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
		fences.add(new Fence(fenceId, latitude, longitude, radius, expiresAt, intent));
	}

	/** Drops every fence that fires this PendingIntent. */
	public void removeGeoFenceAlert(PendingIntent intent) {
		for (int i = fences.size() - 1; i >= 0; i--) {
			if (Objects.equals(fences.get(i).intent, intent)) {
				fences.remove(i);
			}
		}
	}

	private void onFix(Location location) {
		double[] gcj = wgs84ToGcj02(location.getLatitude(), location.getLongitude());
		String district = option.isNeedAddress() ? "" : null;
		AMapLocationListener l = listener;
		if (l != null) {
			l.onLocationChanged(new AMapLocation(gcj[1], gcj[0], 0, "success", district));
		}
		checkFences(gcj[0], gcj[1]);
	}

	private void reportError(String info) {
		AMapLocationListener l = listener;
		if (l != null) {
			l.onLocationChanged(new AMapLocation(0, 0, ERROR_NO_LOCATION_ACCESS, info, null));
		}
	}

	private void checkFences(double lat, double lon) {
		long now = SystemClock.elapsedRealtime();
		for (Fence fence : new ArrayList<>(fences)) {
			if (now > fence.expiresAt) {
				fences.remove(fence);
				continue;
			}
			boolean inside = distance(lat, lon, fence.latitude, fence.longitude) <= fence.radius;
			Boolean before = fence.inside;
			fence.inside = inside;
			if (before == null ? inside : before != inside) {
				fire(fence, inside ? 1 : 2);
			}
		}
	}

	private void fire(Fence fence, int event) {
		if (fence.intent == null) {
			return;
		}
		Intent extras = new Intent();
		extras.putExtra("event", event);
		extras.putExtra("fenceid", fence.id);
		try {
			fence.intent.send(context, 0, extras);
		} catch (PendingIntent.CanceledException e) {
			fences.remove(fence);
		}
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double sinDLat = Math.sin((p2 - p1) / 2);
		double sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double h = sinDLat * sinDLat + Math.cos(p1) * Math.cos(p2) * sinDLon * sinDLon;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// WGS-84 to GCJ-02 with the public offset formula (Krasovsky ellipsoid); no offset outside China.
	private static final double KRASOVSKY_A = 6378245.0;
	private static final double KRASOVSKY_EE = 0.00669342162296594323;

	/** Returns {latitude, longitude} in GCJ-02. */
	static double[] wgs84ToGcj02(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] {lat, lon};
		}
		double dLat = offsetLat(lon - 105.0, lat - 35.0);
		double dLon = offsetLon(lon - 105.0, lat - 35.0);
		double radLat = Math.toRadians(lat);
		double magic = Math.sin(radLat);
		magic = 1 - KRASOVSKY_EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (KRASOVSKY_A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] {lat + dLat, lon + dLon};
	}

	private static double offsetLat(double x, double y) {
		double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return r;
	}

	private static double offsetLon(double x, double y) {
		double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return r;
	}

	private static final class Fence {
		final String id;
		final double latitude;
		final double longitude;
		final float radius;
		final long expiresAt;
		final PendingIntent intent;
		Boolean inside; // null until the first fix

		Fence(String id, double latitude, double longitude, float radius, long expiresAt, PendingIntent intent) {
			this.id = id;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.expiresAt = expiresAt;
			this.intent = intent;
		}
	}
}
