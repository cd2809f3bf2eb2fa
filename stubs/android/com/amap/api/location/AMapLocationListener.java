// Stand-in for the AMap location SDK (not served): receives each fix from AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
