package de.zalronix.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the virtual file system's interface, which no registry serves, with the members the
 * project calls. Paths are separated by '/'.
 */
public interface IVirtualFileSystem {

	void deleteFile(String path) throws IOException;

	/**
	 * @return the file's content, or <code>null</code> if there is no such file
	 */
	InputStream openFile(String path, boolean binary) throws IOException;

	void createDirectories(String path) throws IOException;

	void createFile(String path, InputStream content, boolean overwrite) throws IOException;
}
