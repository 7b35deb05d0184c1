/*
 * Loads the native engine library once per JVM for tests, finding it from where the test classes
 * sit. The flag and the synchronized method make repeated or concurrent calls return without
 * loading again.
 */
package galberio;

import java.io.File;

/**
 * Loads the engine stand-in the build made (native/ beside the build's classes folder) for rule
 * tests of the engine's Java wrappers that never start the app (which installs and loads it itself).
 */
public final class EngineLibrary {

	private static boolean sLoaded;

	private EngineLibrary() {
	}

	public static synchronized void load() throws Exception {
		if (sLoaded)
			return;
		// <build>/classes/galberio/NativeObject.class
		File classes = new File(ClassLoader.getSystemResource("galberio/NativeObject.class").toURI()).getParentFile().getParentFile();
		System.load(new File(classes.getParentFile(), "native/libnavnative.so").getAbsolutePath());
		sLoaded = true;
	}
}
