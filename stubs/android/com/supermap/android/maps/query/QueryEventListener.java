// Stand-in for the SuperMap iClient SDK (not served): told how a map query ended.
package com.supermap.android.maps.query;

import com.supermap.android.commons.EventStatus;

public abstract class QueryEventListener {
	/** sourceObject: the QueryResult on PROCESS_COMPLETE, null on PROCESS_FAILED. */
	public abstract void onQueryStatusChanged(Object sourceObject, EventStatus status);
}
