// Stand-in for the AMap navigation SDK (native, not served): what the navigation view reports to its screen.
package com.amap.api.navi;

public interface AMapNaviViewListener {
	/** The view's back button was pressed; true when the screen handled it. */
	boolean onNaviBackClick();
}
