// Stand-in for the AMap location SDK (not served): the options the app sets on AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	private boolean needAddress;
	private long interval = 2000;

	/** Kept; the only mode there is uses the GPS provider. */
	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
		return this;
	}

	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	/** Kept, but the client reports every fix the provider delivers (see AMapLocationClient). */
	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	boolean isNeedAddress() {
		return needAddress;
	}
}
