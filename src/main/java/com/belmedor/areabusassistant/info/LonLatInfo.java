/*
 * Wraps one longitude/latitude pair as boxed Doubles, so it can be passed between Android
 * components as a Parcelable or written with Java serialization.
 */
package com.belmedor.areabusassistant.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 线路上的一个经纬度点（WGS-84）；服务器未给出时为 null
 */
public class LonLatInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public Double lng;

	public Double lat;

	public LonLatInfo(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue is used instead of writeDouble so that a null coordinate survives the parcel.
		// createFromParcel must read lng and then lat, in this same order.
		dest.writeValue(lng);
		dest.writeValue(lat);
	}

	public static final Creator<LonLatInfo> CREATOR = new Creator<LonLatInfo>() {
		@Override
		public LonLatInfo createFromParcel(Parcel source) {
			// The constructor takes primitives, so the object starts at 0,0 and both fields are
			// then overwritten with the values read, which may be null.
			LonLatInfo info = new LonLatInfo(0, 0);
			info.lng = (Double) source.readValue(Double.class.getClassLoader());
			info.lat = (Double) source.readValue(Double.class.getClassLoader());
			return info;
		}

		@Override
		public LonLatInfo[] newArray(int size) {
			return new LonLatInfo[size];
		}
	};
}
