package com.zaltaria.pelnovia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    String text = "two\nlines, \"quoted\" = {x} ünï";
    PelnoviaSyncableItem kept = note(book, text);
    PelnoviaSyncableItem gone = note(book, "gone");
    gone.deleteItem();
    assertNull(book.getItemForID(gone.getUUID()));
    book.getSyncer().syncTxnLogToStorage();

    AccountBook reopened = AccountBook.openBook(folder);
    assertEquals(text, reopened.getItemForID(kept.getUUID()).getParameter("text", null));
    assertNull(reopened.getItemForID(gone.getUUID()));

    reopened.getItemForID(kept.getUUID()).setParameter("text", "changed");
    reopened.getItemForID(kept.getUUID()).syncItem();
    reopened.save();
    assertTrue(new File(folder, "tiksync/trunk").isFile());

    AccountBook third = AccountBook.openBook(folder);
    assertEquals("changed", third.getItemForID(kept.getUUID()).getParameter("text", null));
    assertNull(third.getItemForID(gone.getUUID()));
    assertEquals(1, third.getItemsWithType("note").size());
  }

  @Test
  void editingCopyReachesTheBookOnlyWhenSynced() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    PelnoviaSyncableItem original = note(book, "first");
    PelnoviaSyncableItem copy = original.duplicate();
    copy.setEditingMode();
    copy.setParameter("text", "edited");
    assertTrue(copy.isDirty());
    assertEquals("first", original.getParameter("text", null));
    copy.syncItem();
    assertFalse(copy.isDirty());
    assertEquals("edited", original.getParameter("text", null));
    assertTrue(book.getItemForID(original.getUUID()) == original);
  }
}
