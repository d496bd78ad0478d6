package com.zaltaria.tiksync;

import java.io.InputStream;
import java.util.List;

/**
 * SyncFolder - a folder of files that a document is synced through. Paths are relative to the
 * folder's root.
 */
public interface SyncFolder {
	boolean exists(String path) throws Exception;

	/** The names of the files (not folders) directly in the given folder. */
	List<String> listFiles(String path);

	/** The names of the folders directly in the given folder. */
	String[] listSubfolders(String path);

	InputStream readFile(String path) throws Exception;

	/**
	 * Writes all bytes of the given stream to the given path, creating parent folders as needed.
	 * The stream is not closed.
	 */
	void writeFile(String path, InputStream in) throws Exception;

	/** Like writeFile, for data that other programs must be able to read as it is. */
	void writeUnencryptedFile(String path, InputStream in) throws Exception;

	/** Deletes the given file or folder, with everything in it. */
	boolean delete(String path) throws Exception;

	/** Creates this folder and its parents if they don't exist. */
	void createParents() throws Exception;
}
