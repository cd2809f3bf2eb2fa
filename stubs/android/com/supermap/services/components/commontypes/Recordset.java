// Stand-in for the SuperMap iServer common types (not served): the features a query found in one layer.
package com.supermap.services.components.commontypes;

public class Recordset {
	public Feature[] features;
}
