package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStorage;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths are taken relative to the storage root.
 */
public abstract class LocalStorage extends SyncRecord implements SyncStorage {
	
	AccountBook book = null;
  /**
   * Must be assigned before any of the authentication cache methods are called.
   */
  protected SyncRecord authenticationCache;

  public abstract boolean save();
	
  /**
   * Determine if the given path exists relative to this storage object.
   * 
   * @param path an absolute path (leading slash will be ignored if present)
   */
  public abstract boolean exists(String path) throws Exception;
  
  /**
   * Determine if the given path is a folder or a file.
   * 
   * @param path an absolute path (leading slash will be ignored if present)
   */
  public abstract boolean isFolder(String path) throws Exception;
  
  /**
   * Get all files in the given path (not folders)
   * 
   * @param path an absolute path (leading slash will be ignored if present)
   */
  public abstract java.util.List<String> listFiles(String path);
  
  /**
   * Get all subfolders in the given path (not files)
   * 
   * @param path an absolute path (leading slash will be ignored if present)
   */
  public abstract String[] listSubfolders(String path);
  
  /**
   * Open the given file. Streams are accessed relative to the reading process.
   */
  public abstract InputStream openFileForReading(String path) throws Exception;
  
  /**
   * Create or open the given file. Streams are accessed relative to the writing process.
   */
  public abstract OutputStream openFileForWriting(String path) throws Exception;
  
  /**
   * Read in all bytes in the given input stream and write them to the given path. The path will be
   * created if necessary. The given source
   * will not be closed; the caller is responsible for closing it later.
   */
  public abstract long writeToFile(String path, InputStream sourceIn) throws Exception;
  
  /**
   * Read in all bytes from the given path and write them to the given output stream.
   * The given target will not be closed; the caller is responsible for closing it later.
   */
  public abstract long readFromFile(String path, OutputStream targetOut) throws Exception;
  
  /**
   * Delete the given path (a file or folder). Any children of a folder will be deleted as well.
   */
  public abstract boolean delete(String path) throws Exception;
    
  /**
   * Perform an atomic move for the given file on storage.
   */
  public abstract void moveFile(String fromPath, String toPath) throws java.io.IOException;
  
  /**
   * Write the given bytes to the given file atomically. The previous file should not be deleted
   * until the write operation completes, so if write is interrupted an exception will be thrown 
   * and the file at path should be left unchanged.
   */
  public abstract void writeToFileAtomically(byte[] bytes, String path) throws Exception;
	
  /**
   * A null value removes the key instead of storing null.
   */
  public synchronized void cacheAuthentication(String key, String authVal) {
    if (authVal == null) {
      authenticationCache.remove(key);
    } else {
      authenticationCache.put(key, authVal);
    }
  }
  
  public synchronized String getCachedAuthentication(String key) {
    // An unknown key gives null.
    return authenticationCache.getString(key, null);
  }

  public synchronized void clearAuthenticationCache(String prefix) {
    for (String key : new java.util.ArrayList<String>(authenticationCache.keySet())) {
      if (key.startsWith(prefix)) {
        authenticationCache.remove(key);
      }
    }
  }
  
  /**
   * Joins the given folder and file into a single path, stripping surrounding slashes.
   * 
   * @param appendTo A relative path, relative to the model root
   * @param toAppend The folder or file to append; leading slashes are ignored
   * @return A relative path, relative to the model root
   */
  public static String joinPath(String appendTo, String toAppend) {
    // A null appendTo counts as the root. All leading and trailing slashes are stripped from
    // appendTo but only leading ones from toAppend: joinPath("/a/b/", "//c") gives "a/b/c".
    // toAppend must be non-null.
    String newPath = appendTo;
    if (newPath == null) {
      newPath = "";
    }
    while (newPath.startsWith("/")) {
      newPath = newPath.substring(1);
    }
    while (newPath.endsWith("/")) {
      newPath = newPath.substring(0, newPath.length()-1);
    }
    while (toAppend.startsWith("/")) {
      toAppend = toAppend.substring(1);
    }
    newPath = newPath.isEmpty() ? toAppend : newPath + "/" + toAppend;
    return newPath;
  }

}
