package com.bosch.wbp.patcher;

import java.util.HashSet;

import org.eclipse.osgi.internal.debug.Debug;
import org.eclipse.osgi.internal.loader.classpath.ClasspathEntry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathManager;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * This class is used by Equinox to facilitate class patching.
 *
 */
public class EquinoxClassPatcher extends EquinoxBaseAdapter {
	
	private BundleContext m_context;
	private IPatchRegistry m_patchRegistry;
	/**
	 * Symbolic names of host bundles whose fragments have already been scanned. Each name is
	 * scanned at most once per patcher. Guarded by itself.
	 */
	private final HashSet<String> m_patchLookedUp = new HashSet<String>();
	private PackageAdmin m_packageAdmin;
	private ServiceReference<?> m_packageAdminRef; 	
	
	@Override
	public void frameworkStart(BundleContext context) throws BundleException {
		if ( Logging.isLogging(context) ) {
			Debug.println(String.format("EquinoxClassPatcher.frameworkStart() in bundle context %s.", context.getBundle().getSymbolicName())); 
		}
		// the bundle context
		m_context = context;
		// we create and store the patch registry here
		m_patchRegistry = new PatchRegistry(context);
	}
	
	public BundleContext getContext(){
		return m_context;
	}

	public IPatchRegistry getPatchRegistry() {
		return m_patchRegistry;
	}
	
	/**
	 * Looked up lazily through the registry's context on the first call. Stays null while no
	 * PackageAdmin service is registered.
	 */
	private PackageAdmin getPackageAdmin() {
		if ( m_packageAdmin == null ) {
			m_packageAdminRef = getPatchRegistry().getBundleContext().getServiceReference( PackageAdmin.class.getName() );
			if ( m_packageAdminRef != null ) {
				m_packageAdmin = (PackageAdmin)getPatchRegistry().getBundleContext().getService( m_packageAdminRef );
			}
		}
		return m_packageAdmin;
	}

	@Override
	public void frameworkStop(BundleContext context) throws BundleException {
		// remove all resources
		
		m_patchRegistry.dispose();
		// With the registry null, processClass returns at once, so no class is patched after the
		// framework stops.
		m_patchRegistry = null;
	}

	/**
	 * Returns the patched bytes for the given class, if a fragment of its host bundle
	 * provides a patch for it. The fragments of a bundle are looked up and their patches
	 * registered only the first time a class of that bundle is processed.
	 */
	@Override
	public byte[] processClass(String name, byte[] classbytes, ClasspathEntry classpathEntry, BundleEntry entry, ClasspathManager manager) {
		// if we did not get the patch registry, do not patch and return immediately
		if ( m_patchRegistry == null ) {
			// Covers classes loaded before frameworkStart has run or after frameworkStop.
			return null;
		}
		Bundle classBundle = manager.getClassLoader().getBundle();
		Bundle[] fragments;
		PackageAdmin packageAdmin = getPackageAdmin();
		// check, if this is already the host or a fragment
		if ( !Utils.isHostBundle(packageAdmin, classBundle) ) {
			// Patches are registered and looked up under the host's symbolic name, so a fragment's
			// classes use its first host.
			classBundle = packageAdmin.getHosts(classBundle)[0];
		}
		String bundleId = classBundle.getSymbolicName(); 
		// check, if we looked-up and registered patches for the bundle already,
		// if not, do a lookup and registration of what we have
		// we do it once per bundle
		// one thread at a time scans, and the others wait for its patches
		synchronized ( m_patchLookedUp ) {
			if ( !m_patchLookedUp.contains(bundleId) ) {
				// The bundle is marked before scanning. If loadAndRegisterPatches throws, the bundle
				// stays marked and is not scanned again.
				m_patchLookedUp.add(bundleId);
				fragments = Utils.getFragments( packageAdmin, classBundle );
				if ( fragments != null ) {
					for ( Bundle fragment : fragments ) {
						Utils.loadAndRegisterPatches( fragment, classBundle, getPatchRegistry() );
					}
				}
			}
		}
		// Null when no patch is registered, which keeps the original bytes.
		byte[] bytes = m_patchRegistry.findPatch(bundleId, name);
		if ( bytes != null && Logging.isLogging(classBundle.getBundleContext())){
			Debug.println(String.format("EquinoxClassPatcher.processClass(): patching done for class %s in bundle %s.", name, bundleId)); 
		}
		return bytes;
	}
	
}
