// Stand-in for the SuperMap iClient SDK (not served): a map query for features within a distance of a geometry.
package com.supermap.android.maps.query;

import com.supermap.services.components.commontypes.Geometry;

public class QueryByDistanceParameters {
	/** In map units. */
	public double distance;
	public Geometry geometry;
	public FilterParameter[] filterParameters;
}
