// Stand-in for the SuperMap iClient SDK (not served): only its listener type, which the SQL query service reports to.
package com.supermap.android.data;

import com.supermap.android.commons.EventStatus;

import java.util.concurrent.CountDownLatch;

public class GetFeaturesByGeometryService {

	/** Told how a data-service query ended; waitUntilProcessed blocks until it has been told. */
	public abstract static class GetFeaturesEventListener {
		private final CountDownLatch processed = new CountDownLatch(1);

		/** sourceObject: the GetFeaturesResult on PROCESS_COMPLETE, null on PROCESS_FAILED. */
		public abstract void onGetFeaturesStatusChanged(Object sourceObject, EventStatus status);

		public void waitUntilProcessed() throws InterruptedException {
			processed.await();
		}

		void done() {
			processed.countDown();
		}
	}
}
