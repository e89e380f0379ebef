/*
 * Runs an embedded Equinox framework and checks which bytes a host bundle serves for a class when
 * fragments carry replacement classes. Each test starts a framework with `start`, installs a host
 * and fragments built on the fly by `install` from classes compiled by `cls`, starts the host, and
 * reads the loaded class's constant through `value`. The shared `m_framework` field is set by
 * `start` and stopped after every test.
 */
package com.bosch.wbp.patcher;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.eclipse.osgi.internal.debug.Debug;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts a real Equinox, which finds the patcher through hookconfigurators.properties on the
 * test class path, and loads classes through host bundles patched by fragments.
 */
public class EquinoxClassPatcherTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	/**
	 * Holds the framework most recently started by `start`; `install` installs into it, so `start`
	 * must run first.
	 */
	private Framework m_framework;

	@After
	public void stopFramework() throws Exception {
		if ( m_framework != null ) {
			m_framework.stop();
			// Waits up to ten seconds for the framework's shutdown to finish.
			m_framework.waitForStop(10000);
		}
	}

	@Test
	public void patchesListedPackagesFromFragment() throws Exception {
		start(null);
		// Each copy of a class is compiled with its own constant, "host", "patch" or "other", so
		// the value read back shows which copy was loaded.
		Bundle host = install("demo.host", null, "demo/a/A.class", cls("demo.a.A", "host"), "demo/b/B.class", cls("demo.b.B", "host"), "demo/c/C.class", cls("demo.c.C", "host"));
		// The patch list has spaces around the comma, and the replacement classes sit under a
		// "patches/" prefix. demo.c.C is in the fragment but not listed, so it must still come
		// from the host.
		install("demo.patch", "Fragment-Host: demo.host\nX-Class-replacements: patch.properties\n",
				"patch.properties", "replace.classes=demo.a , demo.b".getBytes(),
				"patches/demo/a/A.class", cls("demo.a.A", "patch"), "patches/demo/b/B.class", cls("demo.b.B", "patch"), "patches/demo/c/C.class", cls("demo.c.C", "patch"));
		// This fragment has no replacement header, so its copy of demo.c.C is expected to be
		// ignored.
		install("demo.other", "Fragment-Host: demo.host\n", "other/demo/c/C.class", cls("demo.c.C", "other"));
		host.start();
		assertEquals("patch", value(host, "demo.a.A"));
		assertEquals("patch", value(host, "demo.b.B"));
		assertEquals("host", value(host, "demo.c.C"));
	}

	@Test
	public void patchesClassesLoadedOnSeveralThreadsAtOnce() throws Exception {
		start(null);
		Bundle host = install("demo.host", null, "demo/a/A.class", cls("demo.a.A", "host"), "demo/b/B.class", cls("demo.b.B", "host"), "demo/c/C.class", cls("demo.c.C", "host"));
		install("demo.patch", "Fragment-Host: demo.host\nX-Class-replacements: patch.properties\n", "patch.properties", "replace.classes=demo.a, demo.b, demo.c".getBytes(),
				"demo/a/A.class", cls("demo.a.A", "patch"), "demo/b/B.class", cls("demo.b.B", "patch"), "demo/c/C.class", cls("demo.c.C", "patch"));
		host.start();
		// Each of the three tasks waits on the barrier, so all three class loads begin together.
		// The pool needs at least three threads, or the barrier would never trip.
		CyclicBarrier barrier = new CyclicBarrier(3);
		List<Future<Object>> values = new ArrayList<Future<Object>>();
		ExecutorService threads = Executors.newFixedThreadPool(3);
		for ( String className : new String[] { "demo.a.A", "demo.b.B", "demo.c.C" } ) {
			values.add(threads.submit(() -> { barrier.await(); return value(host, className); }));
		}
		for ( Future<Object> value : values ) {
			assertEquals("patch", value.get());
		}
		threads.shutdown();
	}

	@Test
	public void badPatchFragmentStopsTheHostClass() throws Exception {
		start(null);
		// The three hosts use different name prefixes because they share one framework. Each
		// expected message names the fragment it came from.
		assertRefused("missing", "X-Class-replacements: missing.properties\n", "replace.classes=demo.a", "Could not find specified patchfile 'missing.properties' inside fragment 'missing.patch'");
		assertRefused("empty", "X-Class-replacements: patch.properties\n", "replace.classes=", "Could not load entry 'replace.classes' specified patchfile 'patch.properties' inside fragment 'empty.patch'");
		assertRefused("commas", "X-Class-replacements: patch.properties\n", "replace.classes=,,", "Not entries for 'replace.classes' of patchfile 'patch.properties' inside fragment 'commas.patch'");
	}

	@Test
	public void tracesOnlyWithPatchingOption() throws Exception {
		String[] traces = { "EquinoxClassPatcher.frameworkStart()", "PatchRegistry.registerPatch(): registered patch for class >demo.a.A< in bundle >demo.host<", "EquinoxClassPatcher.processClass(): patching done for class demo.a.A in bundle demo.host" };
		File options = m_tmp.newFile("options");
		Files.write(options.toPath(), "org.eclipse.osgi/debug/patching=true\n".getBytes());
		// Both class versions are compiled once and reused on each pass of the loop.
		byte[] hostClass = cls("demo.a.A", "host"), patchClass = cls("demo.a.A", "patch");
		// The first pass starts with the debug options file and the second without it. The same
		// trace lines must appear only on the first pass.
		for ( File debug : new File[] { options, null } ) {
			PrintStream out = Debug.out;
			ByteArrayOutputStream trace = new ByteArrayOutputStream();
			// `Debug.out` is a static stream, so it is swapped to capture the trace and restored
			// in the finally block even if an assertion fails.
			Debug.out = new PrintStream(trace, true);
			try {
				start(debug);
				Bundle host = install("demo.host", null, "demo/a/A.class", hostClass);
				install("demo.patch", "Fragment-Host: demo.host\nX-Class-replacements: patch.properties\n",
						"patch.properties", "replace.classes=demo.a".getBytes(), "demo/a/A.class", patchClass);
				host.start();
				assertEquals("patch", value(host, "demo.a.A"));
				// Stopping the framework here lets the next pass start a fresh one in new storage,
				// where demo.host can be installed again.
				stopFramework();
			} finally {
				Debug.out = out;
			}
			for ( String line : traces ) {
				assertEquals(line, debug != null, trace.toString().contains(line));
			}
		}
	}

	/**
	 * Installs a host and a fragment that has only a properties file. The test expects loading
	 * demo.a.A from the started host to throw `EquinoxClassPatcherException` with exactly the
	 * given message.
	 */
	private void assertRefused(String name, String header, String properties, String message) throws Exception {
		Bundle host = install(name + ".host", null, "demo/a/A.class", cls("demo.a.A", "host"));
		install(name + ".patch", "Fragment-Host: " + name + ".host\n" + header, "patch.properties", properties.getBytes());
		host.start();
		try {
			host.loadClass("demo.a.A");
			fail("loaded despite " + name);
		} catch (EquinoxClassPatcherException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private void start(File debugOptions) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// A fresh storage folder per start keeps bundles installed by an earlier framework out of
		// this one.
		config.put(Constants.FRAMEWORK_STORAGE, m_tmp.newFolder().getPath());
		if ( debugOptions != null ) {
			// The `osgi.debug` setting points Equinox at the options file that turns on the
			// patching trace.
			config.put("osgi.debug", debugOptions.getPath());
		}
		m_framework = new EquinoxFactory().newFramework(config);
		m_framework.start();
	}

	/** Builds a bundle jar of the given headers and path/bytes pairs and installs it. */
	private Bundle install(String symbolicName, String headers, Object... entries) throws Exception {
		// Every header line, including those passed in, must end with a newline, because
		// `java.util.jar.Manifest` drops a last line without one.
		String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n" + (headers == null ? "" : headers);
		File jar = File.createTempFile(symbolicName, ".jar", m_tmp.getRoot());
		try ( JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest(new ByteArrayInputStream(manifest.getBytes()))) ) {
			// The entries alternate: a path string, then its bytes. An odd count would fail on the
			// missing bytes.
			for ( int i = 0; i < entries.length; i += 2 ) {
				out.putNextEntry(new ZipEntry((String)entries[i]));
				out.write((byte[])entries[i + 1]);
			}
		}
		return m_framework.getBundleContext().installBundle(jar.toURI().toString());
	}

	/** Compiles a class whose public constant V holds the given value. */
	private byte[] cls(String className, String value) throws Exception {
		int dot = className.lastIndexOf('.');
		File dir = m_tmp.newFolder();
		File source = new File(dir, className.substring(dot + 1) + ".java");
		// For "demo.a.A", `dot` is 6, so this writes A.java declaring package demo.a and class A.
		Files.write(source.toPath(), String.format("package %s; public class %s { public static final String V = \"%s\"; }", className.substring(0, dot), className.substring(dot + 1), value).getBytes());
		// A result of 0 means the compile succeeded. `getSystemJavaCompiler` gives null without a
		// JDK, so these tests need one.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
		// Because the compile used `-d`, the class file lands in the package folders, for example
		// dir/demo/a/A.class.
		return Files.readAllBytes(new File(dir, className.replace('.', '/') + ".class").toPath());
	}

	private static Object value(Bundle host, String className) throws Exception {
		// The class is loaded through the host bundle, so whichever bytes the patcher chose are
		// the ones read. V is static, so the field is read with a null instance.
		return host.loadClass(className).getField("V").get(null);
	}
}
