// Stand-in for the SuperMap iServer common types (not served): a point of a query geometry, in map units.
package com.supermap.services.components.commontypes;

public class Point2D {
	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
