/*
 * Keeps patched class bytes in memory, keyed by a host bundle's symbolic name together with a
 * class name. Patches are registered as fragments are scanned and are later looked up by the same
 * pair. The context is kept only so that registration can check whether tracing is on.
 */
package com.bosch.wbp.patcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.internal.debug.Debug;
import org.osgi.framework.BundleContext;

/**
 * Registry to register and store patches contained in separate bundles/fragments. 
 * 
 * The registry map is synchronized, so patches may be registered and looked up on several threads.
 *
 */
public class PatchRegistry implements IPatchRegistry {
	
	/**
	 * Keys have the form "symbolicName/className", for example "host.bundle/a.b.C"; registering
	 * the same pair again replaces the earlier bytes.
	 */
	private final Map<String, byte[]> registry; 
	private BundleContext bundleContext;
	
	public PatchRegistry(BundleContext bundleContext){
		registry = Collections.synchronizedMap(new HashMap<String, byte[]>());
		this.bundleContext = bundleContext;
	}
	
	@Override
	public void dispose() {
		registry.clear();
		// After dispose, tracing checks get a null context and so report false.
		bundleContext = null;
	}

	@Override
	public void registerPatch(String bundleSymbolicName, String className, byte[] classBytes) {
		if ( Logging.isLogging(bundleContext) ){
			Debug.println(String.format("PatchRegistry.registerPatch(): registered patch for class >%s< in bundle >%s<.", className, bundleSymbolicName));
		}
		registry.put( key(bundleSymbolicName, className), classBytes);
	}
	
	private String key(String bundleSymbolicName, String className){
		return String.format("%s/%s", bundleSymbolicName, className);
	}

	@Override
	public byte[] findPatch(String bundleSymbolicName, String className) {
		// Yields null when nothing was registered for the pair, which processClass passes on so
		// that the class is left as loaded.
		return registry.get( key(bundleSymbolicName, className) );
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

}
