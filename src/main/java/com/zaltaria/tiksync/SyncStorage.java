/*
 * Extends SyncFolder with what a document's local storage also needs: streams opened for reading
 * or writing, moving files, writing a whole file atomically, and getting or setting a file's
 * modification time.
 */
package com.zaltaria.tiksync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * SyncStorage - the local storage of a synced document.
 */
public interface SyncStorage extends SyncFolder {
	InputStream openFileForReading(String path) throws Exception;
	OutputStream openFileForWriting(String path) throws Exception;
	void moveFile(String fromPath, String toPath) throws IOException;
	void writeToFileAtomically(byte[] bytes, String path) throws Exception;
	Date getModified(String path) throws Exception;
	void setModified(String path, long time) throws Exception;
}
