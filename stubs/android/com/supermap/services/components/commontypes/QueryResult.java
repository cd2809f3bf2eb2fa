// Stand-in for the SuperMap iServer common types (not served): a map query's answer, one recordset per layer asked.
package com.supermap.services.components.commontypes;

public class QueryResult {
	public Recordset[] recordsets;
	public int totalCount;
	public int currentCount;
}
