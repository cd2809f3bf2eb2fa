// Stand-in for the SuperMap iClient SDK (not served): how a query service's run ended, as its listeners are told.
package com.supermap.android.commons;

public enum EventStatus {
	PROCESS_COMPLETE,
	PROCESS_FAILED
}
