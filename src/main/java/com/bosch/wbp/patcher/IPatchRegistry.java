package com.bosch.wbp.patcher;

import org.osgi.framework.BundleContext;

/*
 * This interface is implemented to store our patches.
 * The way, how and where to store them is left open to the
 * concrete implementation of this interface 
 * and can be either in memory or persistent.  
 */
public interface IPatchRegistry {
	
	/**
	 * Patches are keyed by the host bundle's symbolic name and the fully qualified class name.
	 */
	void registerPatch(String bundleSymbolicName, String className, byte[] classBytes);

	/**
	 * Returns null when no patch is registered for the pair.
	 */
	byte[] findPatch(String bundleSymbolicName, String className);
	
	BundleContext getBundleContext();

	void dispose();
}
