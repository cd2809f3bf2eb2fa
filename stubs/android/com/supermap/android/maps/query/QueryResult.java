// Stand-in for the SuperMap iClient SDK (not served): a map query's result (the field keeps the SDK's spelling).
package com.supermap.android.maps.query;

public class QueryResult {
	public com.supermap.services.components.commontypes.QueryResult quertyResultInfo;
}
