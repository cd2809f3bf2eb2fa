// Stand-in for the SuperMap iServer common types (not served): a geometry as points grouped in parts.
package com.supermap.services.components.commontypes;

public class Geometry {
	public GeometryType type;
	public Point2D[] points;
	/** The number of points in each part. */
	public int[] parts;
}
