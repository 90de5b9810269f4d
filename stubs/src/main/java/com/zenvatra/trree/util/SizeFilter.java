// Stand-in for the database engine's measure of a folder: the bytes of all files under it.
package com.zenvatra.trree.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class SizeFilter {
	private final File dir;

	public SizeFilter(File dir) {
		this.dir = dir;
	}

	/**
	 * @return the bytes of the regular files under the folder; 0 when it does not exist
	 */
	public long get() {
		if (!dir.isDirectory()) {
			return 0;
		}
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
