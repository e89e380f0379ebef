/*
 * Reads patch fragments into a patch registry. loadAndRegisterPatches treats the fragment's
 * X-Class-replacements manifest header as the path of a properties file inside the fragment and
 * takes the package list stored under replace.classes. For each listed package, findEntryData
 * scans the fragment's class entries and registers the matching ones under the host's symbolic
 * name. The PackageAdmin helpers tell hosts from fragments, and the stream helpers read entries
 * fully and then close them.
 */
package com.bosch.wbp.patcher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class Utils {

	/**
	 * Properties key whose value lists package names, separated by commas with optional
	 * whitespace.
	 */
	static final String CLASSES = "replace.classes";
	
	/**
	 * Manifest header that gives the path of the properties file inside the fragment.
	 */
	static final String X_CLASS_REPLACEMENTS_HEADER = "X-Class-replacements";

	public static void closeQuietly(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
	
	/**
	 * Registers every .class entry of the fragment whose directories end with the package path.
	 * E.g. package "a.b" gives "a/b", and entry "/x/a/b/C.class" is registered as "a.b.C".
	 */
	static void findEntryData( Bundle patchFragment, Bundle hostBundle, IPatchRegistry patchRegistry, String fullyQualifiedPackageName ) throws IOException{
		byte[] classBytes = null;
		String className = "";
		Enumeration<URL> entries = null;
		String packagePath = fullyQualifiedPackageName.replace(".", "/");
		// get all class entries of the fragment
		entries = patchFragment.findEntries("/", "*.class", true);	
		if (entries != null) {
			while(entries.hasMoreElements()){
				URL entryCandidate = entries.nextElement();
				if (entryCandidate != null){
					classBytes =  readFullyAndClose(entryCandidate);
					className = entryCandidate.getFile();
					// For "/x/a/b/C.class", lastSlashIndex is 6, so the path prefix is "/x/a/b".
					// That prefix ends with "/a/b", and the name between index 7 and the ".class"
					// suffix is "C".
					int classSuffixIndex = className.indexOf(".class");
					int lastSlashIndex = className.lastIndexOf( "/");
					// This is a suffix match of whole directories, so any directory path ending
					// in the package path is accepted.
					if( entryCandidate.getPath().substring(0, lastSlashIndex ).endsWith("/" + packagePath)){
						// bytes do belong to the patched package
						className = fullyQualifiedPackageName + "." + className.substring( lastSlashIndex + 1, classSuffixIndex);
						if (className.length() > 0  &&  classBytes != null)
						{
							patchRegistry.registerPatch(hostBundle.getSymbolicName(), className, classBytes);
						}
					} 
				}
			}
		}
	}
	
	/**
	 * Returns the first host of a fragment, or null when PackageAdmin reports no hosts.
	 */
	static Bundle getHostBundle(PackageAdmin packageAdmin, Bundle bundle){
		Bundle hostBundle = null;
		Bundle[] hostBundles = packageAdmin.getHosts(bundle);
		if (hostBundles != null && hostBundles.length > 0) {
			hostBundle = hostBundles[0];
		}
		return hostBundle;
	}
	
	static Bundle[] getFragments(PackageAdmin packageAdmin, Bundle bundle) {
		return packageAdmin.getFragments(bundle );
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. Both streams are closed whether
	 * or not reading failed, and an IOException is passed on.
	 */
	static byte[] readFullyAndClose(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = null;
		try {
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = is.read(buf)) != -1) {
				bos.write(buf, 0, i);
			}
			data = bos.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
			closeQuietly(is);
			closeQuietly(bos);
		}
		return data;
	}
	
	static byte[] readFullyAndClose(URL entry) throws IOException {
		return readFullyAndClose( entry.openStream() );
	}
	
	/**
	 * Skips a fragment without the header. It throws EquinoxClassPatcherException for a null host,
	 * a named file that is missing or unreadable, or an empty or absent replace.classes value.
	 */
	static void loadAndRegisterPatches( Bundle patchFragment, Bundle hostBundle, IPatchRegistry patchRegistry ) {
		if ( hostBundle == null ) {
			throw new EquinoxClassPatcherException( String.format("Could not find host bundle for fragment '%s'", patchFragment.getSymbolicName() ));
		}
		String patchEntryPath  = patchFragment.getHeaders().get(X_CLASS_REPLACEMENTS_HEADER);
		if ( patchEntryPath ==null ) {
			return;
		}
		URL patchFile = patchFragment.getEntry(patchEntryPath );
		if ( patchFile == null ) {
			throw new EquinoxClassPatcherException(String.format("Could not find specified patchfile '%s' inside fragment '%s'", patchEntryPath, patchFragment.getSymbolicName()));
		}
		
		InputStream is = null;
		Properties packageClassesToPatch = new Properties();
		try {
			is = patchFile.openStream();
			packageClassesToPatch.load( is );
		}catch(IOException e){
			throw new EquinoxClassPatcherException(String.format("Could load find specified patchfile '%s' inside fragment '%s'", patchEntryPath, patchFragment.getSymbolicName()),e);
		}finally{
			Utils.closeQuietly(is);
		}
		
		String packageNames = packageClassesToPatch.getProperty(CLASSES);
		if ( packageNames ==null || packageNames.isEmpty()){
			throw new EquinoxClassPatcherException(String.format("Could not load entry '%s' specified patchfile '%s' inside fragment '%s'", CLASSES,patchEntryPath, patchFragment.getSymbolicName()));
		}
		// For example, " a.b , c.d" splits into " a.b" and "c.d", and trim below removes the
		// remaining outer spaces.
		String [] packageName = packageNames.split("\\s*,\\s*");
		if ( packageName == null || packageName.length ==0) {
			throw new EquinoxClassPatcherException(String.format("Not entries for '%s' of patchfile '%s' inside fragment '%s'", CLASSES,patchEntryPath, patchFragment.getSymbolicName()));
		}
		String fullyQualifiedPackageName;
		for ( String name : packageName ){
			try{
				fullyQualifiedPackageName = name.trim();
				findEntryData(patchFragment, hostBundle, patchRegistry,fullyQualifiedPackageName);
				
			}catch(IOException e){
				throw new EquinoxClassPatcherException(String.format("Illegal entry '%s' for '%s' of patchfile '%s' inside fragment '%s'", name, CLASSES,patchEntryPath, patchFragment.getSymbolicName()));
			}
		}
	}
	
	/**
	 * Counts a bundle as a fragment when getHosts returns at least one host; a null or empty
	 * result makes it a host.
	 */
	static boolean isHostBundle(PackageAdmin packageAdmin, Bundle bundle) {
		Bundle[] hostBundles = packageAdmin.getHosts(bundle);
		if ( hostBundles != null && hostBundles.length > 0 ) {
			return false; // yes the bundle is a fragment
		}
		return true;  // bundle is a host
	}

}
