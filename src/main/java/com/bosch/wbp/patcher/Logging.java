/*
 * Reports whether patch tracing is switched on by reading a boolean debug option from the
 * DebugOptions service, which is found through a ServiceTracker that is opened and closed within
 * each call.
 */
package com.bosch.wbp.patcher;

import org.eclipse.osgi.service.debug.DebugOptions;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Logging {
	
	private static final String patchLogOption  = "org.eclipse.osgi/debug/patching";
	private static ServiceTracker<DebugOptions, DebugOptions> debugTracker = null;

	public static synchronized boolean isLogging(BundleContext bundleContext) {
		if ( bundleContext != null ) {
			debugTracker = new ServiceTracker<DebugOptions, DebugOptions>(bundleContext, DebugOptions.class, null);
			debugTracker.open();
			try {
				DebugOptions debugOptions = debugTracker.getService();
				if ( debugOptions != null ) {
					// An unset option reads as false, and so do a null context and a missing
					// DebugOptions service.
					return debugOptions.getBooleanOption(patchLogOption, false);
				}
			} finally {
				// the tracker is opened for this call alone
				debugTracker.close();
			}
		}
		return false;
	}
}
