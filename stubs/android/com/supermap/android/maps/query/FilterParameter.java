// Stand-in for the SuperMap iClient SDK (not served): which layer a map query searches and which fields it returns.
package com.supermap.android.maps.query;

public class FilterParameter {
	/** The layer, e.g. Hotel_B_pt@POI_Other. */
	public String name;
	public String[] fields;
}
