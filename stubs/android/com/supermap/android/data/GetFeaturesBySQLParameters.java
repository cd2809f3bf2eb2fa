// Stand-in for the SuperMap iClient SDK (not served): the parameters of a data-service query by SQL.
package com.supermap.android.data;

import com.supermap.services.components.commontypes.QueryParameter;

public class GetFeaturesBySQLParameters {
	/** "datasource:dataset" names to query. */
	public String[] datasetNames;
	public int maxFeatures;
	public QueryParameter queryParameter;
}
