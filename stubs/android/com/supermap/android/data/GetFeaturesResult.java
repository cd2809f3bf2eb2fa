// Stand-in for the SuperMap iClient SDK (not served): the features a data-service query found.
package com.supermap.android.data;

import com.supermap.services.components.commontypes.Feature;

public class GetFeaturesResult {
	public Feature[] features;
}
