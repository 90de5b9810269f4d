/*
 * Wraps a file path together with the multipart name, original file name and content type passed
 * to the constructor. Size, emptiness and content are read from the file each time they are
 * requested. transferTo copies the file and leaves it in place, whereas moveTo renames it, after
 * which the reading methods work on a path that no longer holds the file.
 */
package com.zenvatra.forest.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.web.multipart.MultipartFile;

/**
 * An uploaded file that the server already keeps on disk: {@link #moveTo(File)} hands it on
 * without copying it.
 */
public class GraphDBMultipartFile implements MultipartFile {
	private final String name;
	private final String originalFilename;
	private final String contentType;
	private final Path file;

	public GraphDBMultipartFile(String name, String originalFilename, String contentType, Path file) {
		this.name = name;
		this.originalFilename = originalFilename;
		this.contentType = contentType;
		this.file = file;
	}

	public void moveTo(File destination) throws IOException {
		Files.move(file, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOriginalFilename() {
		return originalFilename;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean isEmpty() {
		return getSize() == 0;
	}

	@Override
	public long getSize() {
		// File.length returns 0 for a file that does not exist, so after moveTo the size is 0 and
		// isEmpty reports true.
		return file.toFile().length();
	}

	@Override
	public byte[] getBytes() throws IOException {
		return Files.readAllBytes(file);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return Files.newInputStream(file);
	}

	@Override
	public void transferTo(File destination) throws IOException {
		Files.copy(file, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
