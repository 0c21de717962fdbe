/*
 * Stand-in for the maker's com.solralio.commons library (IOUtils), which no
 * registry serves: only the members eTIM calls, written from its callers.
 */
package com.solralio.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IOUtils {

	private IOUtils() {
	}

	/** The canonical path, or the absolute path where it cannot be resolved. */
	public static String getCanonicalPath(File file) {
		return getCanonicalFile(file).getPath();
	}

	public static String getCanonicalPath(String path) {
		return getCanonicalPath(new File(path));
	}

	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/** Copies the file into the destination folder, under its own name. */
	public static void copyFile(File source, File destinationDirectory) throws IOException {
		if (!destinationDirectory.isDirectory() && !destinationDirectory.mkdirs()) {
			throw new IOException("Cannot create directory " + destinationDirectory);
		}
		Files.copy(source.toPath(), new File(destinationDirectory, source.getName()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeTextFile(File file, String text) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (null != parent && !parent.isDirectory()) {
			parent.mkdirs();
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(text);
		}
	}

	/** The classpath resource as text, or null when there is none. */
	public static String getResourceAsString(Class<?> clazz, String name) {
		try (InputStream in = clazz.getResourceAsStream(name)) {
			if (null == in) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
