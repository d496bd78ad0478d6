/*
 * Checks that a book folder keeps notes across reopening, first from its change log and then from
 * its saved trunk, including deletions and text needing escaping. A second test checks
 * FileStorage's authentication cache (set, removal by null, clearing by key prefix) and
 * LocalStorage.joinPath.
 */
package com.zaltaria.pelnovia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookStorageTest {
  @TempDir
  Path dir;

  private static PelnoviaSyncableItem note(AccountBook book, String text) {
    PelnoviaSyncableItem item = new PelnoviaSyncableItem(book);
    item.setParameter("obj_type", "note");
    item.setParameter("text", text);
    assertTrue(item.syncItem());
    return item;
  }

  @Test
  void changeLogAndTrunkReload() throws Exception {
    File folder = dir.toFile();
    AccountBook book = AccountBook.openBook(folder);
    // Holds a newline, comma, quotes, '=', braces and non-ASCII letters, so the note must survive
    // escaping on write and read.
    String text = "two\nlines, \"quoted\" = {x} ünï";
    PelnoviaSyncableItem kept = note(book, text);
    PelnoviaSyncableItem gone = note(book, "gone");
    gone.deleteItem();
    assertNull(book.getItemForID(gone.getUUID()));
    // Writes only the change log, without a full save; the first reopen reads the notes from it.
    book.getSyncer().syncTxnLogToStorage();

    AccountBook reopened = AccountBook.openBook(folder);
    assertEquals(text, reopened.getItemForID(kept.getUUID()).getParameter("text", null));
    assertNull(reopened.getItemForID(gone.getUUID()));

    reopened.getItemForID(kept.getUUID()).setParameter("text", "changed");
    reopened.getItemForID(kept.getUUID()).syncItem();
    // A full save, after which the trunk file exists and the third open reads from it.
    reopened.save();
    assertTrue(new File(folder, "tiksync/trunk").isFile());

    AccountBook third = AccountBook.openBook(folder);
    assertEquals("changed", third.getItemForID(kept.getUUID()).getParameter("text", null));
    assertNull(third.getItemForID(gone.getUUID()));
    // Only the kept note counts; the deleted one is gone after both reloads.
    assertEquals(1, third.getItemsWithType("note").size());
  }

  @Test
  void authenticationCacheAndPaths() throws Exception {
    LocalStorage storage = new FileStorage(dir.toFile());
    storage.cacheAuthentication("bank.user", "u");
    storage.cacheAuthentication("bank.pass", "p");
    storage.cacheAuthentication("other", "o");
    assertEquals("u", storage.getCachedAuthentication("bank.user"));
    // Storing null removes the entry.
    storage.cacheAuthentication("bank.user", null);
    assertNull(storage.getCachedAuthentication("bank.user"));
    storage.cacheAuthentication("bank.user", "u2");
    // Clears every key that starts with the prefix, so "other" survives.
    storage.clearAuthenticationCache("bank.");
    assertNull(storage.getCachedAuthentication("bank.user"));
    assertNull(storage.getCachedAuthentication("bank.pass"));
    assertEquals("o", storage.getCachedAuthentication("other"));
    assertNull(storage.getCachedAuthentication("missing"));

    // Slashes at the join are collapsed and the first part's leading slash is dropped: "/a/b/" and
    // "//c" give "a/b/c". A null first part gives the second part alone.
    assertEquals("a/b/c", LocalStorage.joinPath("/a/b/", "//c"));
    assertEquals("c", LocalStorage.joinPath(null, "c"));
  }
}
