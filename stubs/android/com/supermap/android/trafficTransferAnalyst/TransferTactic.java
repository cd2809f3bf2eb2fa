// Stand-in for the SuperMap iClient traffic-transfer SDK (not served): the tactics a transfer analysis orders its solutions by.
package com.supermap.android.trafficTransferAnalyst;

public enum TransferTactic {
	/** Least riding and walking time. */
	LESS_TIME,
	/** Fewest changes. */
	LESS_TRANSFER,
	/** Least walking. */
	LESS_WALK,
	/** Shortest total distance. */
	MIN_DISTANCE
}
