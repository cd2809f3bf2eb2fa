// Stand-in for the AMap navigation SDK (native, not served): what the navigator reports to its listeners.
package com.amap.api.navi;

public interface AMapNaviListener {
	/** The navigator is ready for routes. */
	void onInitNaviSuccess();

	/** The route asked for is computed. */
	void onCalculateRouteSuccess();

	/** A guidance text to be spoken; type 1 is navigation guidance. */
	void onGetNavigationText(int type, String text);

	/** A fix reached the end of the route. */
	void onArriveDestination();
}
