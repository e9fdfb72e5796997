/*
 * Stand-in for Android's dalvik.system.DexFile, a Robolectric shadow: under Robolectric the app has
 * no APK, so entries() lists the app's own compiled classes from the class-path directories.
 */
package com.selsavan.stubs;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {

	/**
	 * Ignores every argument and opens nothing, unlike DexFile, whose constructor opens the named
	 * dex file.
	 */
	@Implementation
	protected void __constructor__(String fileName, ClassLoader loader,
			@ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
	}

	@Implementation
	protected Enumeration<String> entries() {
		List<String> names = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path root = Paths.get(entry);
			if (!Files.isDirectory(root))
				continue;
			try (Stream<Path> files = Files.walk(root)) {
				files.map(file -> root.relativize(file).toString())
						.filter(name -> name.endsWith(".class"))
						.forEach(name -> names.add(name.substring(0, name.length() - 6).replace(File.separatorChar, '.')));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return Collections.enumeration(names);
	}

	@Implementation
	protected void close() {
	}
}
