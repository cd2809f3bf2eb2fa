// Stand-in for the SuperMap iServer common types (not served): the kinds of geometry the app queries with.
package com.supermap.services.components.commontypes;

public enum GeometryType {
	POINT
}
