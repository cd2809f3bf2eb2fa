// Stand-in for the SuperMap iServer common types (not served): a feature found by a query, its field values and geometry.
package com.supermap.services.components.commontypes;

public class Feature {
	/** The values of the fields, in the order the server lists them. */
	public String[] fieldValues;
	public Geometry geometry;
}
