/*
 * Maps slash-separated storage paths onto files under one root folder, so "", "/" and "//" all
 * name the root itself. Reads and writes go through buffered file streams, while
 * writeToFileAtomically writes a ".tmp" sibling and then moves it over the target. save() uses
 * that atomic write for the settings file, and the constructor reads that file back with readSet
 * when it exists. Deletion is recursive, removing a folder's contents before the folder.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * LocalStorage over a folder on disk. Its own settings (the record it is) are kept in the file
 * SETTINGS_FILE in that folder; save() writes them.
 */
public class FileStorage extends LocalStorage {
  public static final String SETTINGS_FILE = "storage.settings";

  private final File root;

  /**
   * Opens the folder, reading the settings saved there before, if any.
   */
  public FileStorage(File root) throws Exception {
    this.root = root;
    this.authenticationCache = new SyncRecord();
    File settings = new File(root, SETTINGS_FILE);
    if (settings.isFile()) {
      InputStream in = new BufferedInputStream(new FileInputStream(settings));
      try {
        readSet(in);
      } finally {
        in.close();
      }
    }
  }

  public File getRoot() {
    return root;
  }

  private File fileFor(String path) {
    // Strips every leading slash, e.g. "//a/b" becomes "a/b", so a path can never point outside
    // the root as an absolute path.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path.length() == 0 ? root : new File(root, path);
  }

  @Override
  public boolean save() {
    try {
      // Failures are printed and reported as false rather than thrown, so callers must check the
      // result.
      writeToFileAtomically(writeToBytes(), SETTINGS_FILE);
      return true;
    } catch (Exception e) {
      System.err.println("Error saving storage settings in " + root + ": " + e);
      return false;
    }
  }

  @Override
  public boolean exists(String path) {
    return fileFor(path).exists();
  }

  @Override
  public boolean isFolder(String path) {
    return fileFor(path).isDirectory();
  }

  private List<String> list(String path, boolean folders) {
    List<String> names = new ArrayList<String>();
    // listFiles gives null when the path is missing, is a plain file or cannot be read; that case
    // yields an empty list.
    File[] files = fileFor(path).listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory() == folders) {
          names.add(file.getName());
        }
      }
    }
    // Sorted in natural String order, which is case-sensitive, so "B" comes before "a".
    names.sort(null);
    return names;
  }

  @Override
  public List<String> listFiles(String path) {
    return list(path, false);
  }

  @Override
  public String[] listSubfolders(String path) {
    return list(path, true).toArray(new String[0]);
  }

  @Override
  public InputStream openFileForReading(String path) throws Exception {
    return new BufferedInputStream(new FileInputStream(fileFor(path)));
  }

  @Override
  public InputStream readFile(String path) throws Exception {
    return openFileForReading(path);
  }

  @Override
  public OutputStream openFileForWriting(String path) throws Exception {
    File file = fileFor(path);
    // Missing parent folders are created first; the result of mkdirs is ignored, so a failure
    // shows up as an exception from FileOutputStream.
    file.getParentFile().mkdirs();
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  @Override
  public long writeToFile(String path, InputStream sourceIn) throws Exception {
    OutputStream out = openFileForWriting(path);
    try {
      return IOUtils.copyStream(sourceIn, out);
    } finally {
      out.close();
    }
  }

  @Override
  public void writeFile(String path, InputStream in) throws Exception {
    writeToFile(path, in);
  }

  @Override
  public void writeUnencryptedFile(String path, InputStream in) throws Exception {
    writeFile(path, in);
  }

  @Override
  public long readFromFile(String path, OutputStream targetOut) throws Exception {
    InputStream in = openFileForReading(path);
    try {
      return IOUtils.copyStream(in, targetOut);
    } finally {
      in.close();
    }
  }

  @Override
  public boolean delete(String path) {
    return deleteFile(fileFor(path));
  }

  private static boolean deleteFile(File file) {
    // Children go first because File.delete fails on a non-empty folder; their results are
    // ignored, so only the top entry's deletion decides the return value.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteFile(child);
      }
    }
    return file.delete();
  }

  @Override
  public void moveFile(String fromPath, String toPath) throws IOException {
    File to = fileFor(toPath);
    to.getParentFile().mkdirs();
    // With ATOMIC_MOVE, Files.move throws rather than falling back to a copy when the file system
    // cannot move atomically.
    Files.move(fileFor(fromPath).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  @Override
  public void writeToFileAtomically(byte[] bytes, String path) throws Exception {
    // The temp file sits beside the target, so the move stays within one folder and a reader never
    // sees a half-written file under the final name.
    String tempPath = path + ".tmp";
    writeToFile(tempPath, new ByteArrayInputStream(bytes));
    moveFile(tempPath, path);
  }

  @Override
  public void createParents() {
    root.mkdirs();
  }

  @Override
  public Date getModified(String path) {
    File file = fileFor(path);
    // File.lastModified gives 0 for a missing file; null is returned instead so that case is
    // distinct.
    return file.exists() ? new Date(file.lastModified()) : null;
  }

  @Override
  public void setModified(String path, long time) {
    fileFor(path).setLastModified(time);
  }
}
