package com.bosch.wbp.patcher;

import org.eclipse.osgi.internal.hookregistry.ActivatorHookFactory;
import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathEntry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathManager;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Base class for Equinox based class patching
 * 
 * Registers itself as activator hook factory and class loader hook.
 * 
 */
public abstract class EquinoxBaseAdapter extends ClassLoaderHook implements
		HookConfigurator, ActivatorHookFactory {

	/**
	 * The same instance is registered as both hooks, so the registry set up in frameworkStart is
	 * the one processClass reads.
	 */
	public void addHooks(final HookRegistry hookRegistry) {
		hookRegistry.addActivatorHookFactory(this);
		hookRegistry.addClassLoaderHook(this);
	}

	/**
	 * A BundleException from frameworkStart or frameworkStop is swallowed here, so the activator
	 * itself never fails.
	 */
	public BundleActivator createActivator() {
		return new BundleActivator() {
			public void start(BundleContext bc) {
				try {
					EquinoxBaseAdapter.this.frameworkStart(bc);
				} catch (BundleException e) {
					// TODO: log to Eclipse logger
				}
			}

			public void stop(BundleContext bc) {
				try {
					EquinoxBaseAdapter.this.frameworkStop(bc);
				} catch (BundleException e) {
					// TODO: log to Eclipse logger
				}
			}
		};
	}

	/**
	 * Called when the framework activator starts.
	 */
	public void frameworkStart(BundleContext context) throws BundleException {
		// hook point
	}

	/**
	 * Called when the framework activator stops.
	 */
	public void frameworkStop(BundleContext context) throws BundleException {
		// hook point
	}

	/**
	 * processClass() hook lets us access the loaded class bytes before
	 * defineClass() is invoked.
	 */
	public byte[] processClass(String name, byte[] classbytes,
			ClasspathEntry classpathEntry, BundleEntry entry,
			ClasspathManager manager) {
		// Returning null leaves the class bytes unchanged, so this base class never patches
		// anything.
		return null;
	}
}
