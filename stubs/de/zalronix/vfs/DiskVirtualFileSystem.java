package de.zalronix.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in implementation of {@link IVirtualFileSystem} over a folder on disk; paths are relative
 * to that folder. Files are always read as bytes.
 */
public class DiskVirtualFileSystem implements IVirtualFileSystem {

	private final File root;

	public DiskVirtualFileSystem(File root) {
		this.root = root;
	}

	@Override
	public void deleteFile(String path) throws IOException {
		Files.deleteIfExists(resolve(path).toPath());
	}

	@Override
	public InputStream openFile(String path, boolean binary) throws IOException {
		File file = resolve(path);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	@Override
	public void createDirectories(String path) throws IOException {
		Files.createDirectories(resolve(path).toPath());
	}

	@Override
	public void createFile(String path, InputStream content, boolean overwrite) throws IOException {
		if (overwrite) {
			Files.copy(content, resolve(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			Files.copy(content, resolve(path).toPath());
		}
	}

	private File resolve(String path) {
		return new File(root, path);
	}
}
