/*
 * Exercises Syncer end to end: two books replicating through a shared FileStorage folder, upkeep
 * of the local change log (archive, restore, delete), and SyncStatus text. The helpers create
 * synced notes, read them back, and poll until a condition holds while waking the given syncers.
 * The sync test runs in order: A starts and fills the folder, B joins, then a deletion, an
 * attachment, and forced push and pull resyncs are each awaited before the next step.
 */
package com.zaltaria.tiksync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.FileStorage;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.util.StreamTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncerTest {
  @TempDir
  Path dir;

  /**
   * Asserts that syncItem succeeded, so every note the tests use has been committed to its book.
   */
  private static PelnoviaSyncableItem note(AccountBook book, String text) {
    PelnoviaSyncableItem item = new PelnoviaSyncableItem(book);
    item.setParameter("obj_type", "note");
    item.setParameter("text", text);
    assertTrue(item.syncItem());
    return item;
  }

  private static String text(AccountBook book, PelnoviaSyncableItem item) {
    PelnoviaSyncableItem found = book.getItemForID(item.getUUID());
    // Null here means the item is absent, which is how the deletion check detects removal on B.
    return found == null ? null : found.getParameter("text", null);
  }

  /** Wakes the syncers for another pass every second until the condition holds. */
  private static void await(BooleanSupplier condition, Syncer... syncers) throws Exception {
    // The deadline is 120000 ms, two minutes, after which the assertion fails the test.
    long end = System.currentTimeMillis() + 120000;
    // The condition is tested before each tick, so one that already holds returns at once without
    // waking anything.
    for (int tick = 0; !condition.getAsBoolean(); tick++) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for sync");
      // With a 100 ms sleep per tick, every tenth tick is about once a second, starting with tick
      // 0.
      if (tick % 10 == 0) {
        for (Syncer syncer : syncers)
          syncer.interruptSyncThread();
      }
      Thread.sleep(100);
    }
  }

  private static String read(File file) {
    try {
      return Files.readString(file.toPath());
    } catch (Exception e) {
      // Any read failure, such as a file not yet copied, yields null so the polling conditions
      // just keep waiting.
      return null;
    }
  }

  private static List<String> changeFiles(File shared) {
    // list returns null while the v3 folder does not exist yet, which becomes an empty list.
    String[] names = new File(shared, "v3").list();
    return names == null ? List.of() : Arrays.stream(names)
        .filter(name -> name.endsWith(".mdtxn")).collect(Collectors.toList());
  }

  @Test
  void booksSyncThroughSharedFolder() throws Exception {
    File shared = dir.resolve("shared").toFile();
    AccountBook a = AccountBook.openBook(dir.resolve("a").toFile());
    AccountBook b = AccountBook.openBook(dir.resolve("b").toFile());
    // Marks B as not the sync master, leaving A as the side whose forced resync rewrites the
    // folder.
    b.getLocalStorage().put(AccountBook.SYNC_MASTER_KEY, "false");
    PelnoviaSyncableItem x = note(a, "from A");
    Syncer syncA = a.getSyncer();
    Syncer syncB = b.getSyncer();
    try {
      syncA.setSyncFolder(new FileStorage(shared));
      syncA.runInBackground();
      // B joins only after A has written key_test and at least one change file, so B has remote
      // data to wait for.
      await(() -> new File(shared, "key_test").exists() && !changeFiles(shared).isEmpty(), syncA);
      syncB.setSyncFolder(new FileStorage(shared));
      assertFalse(syncB.resetSyncingAndWaitForRemoteData());
      assertEquals("from A", text(b, x));

      // a deletion on A reaches B
      a.getItemForID(x.getUUID()).deleteItem();
      await(() -> b.getItemForID(x.getUUID()) == null, syncA, syncB);

      // an attachment made on A reaches B through v3/attach
      File made = dir.resolve("receipt.txt").toFile();
      Files.writeString(made.toPath(), "paid");
      dir.resolve("a/attach").toFile().mkdirs();
      // The atomic move means A's attach folder never holds a partly written receipt.
      Files.move(made.toPath(), dir.resolve("a/attach/receipt.txt"), StandardCopyOption.ATOMIC_MOVE);
      await(() -> "paid".equals(read(new File(shared, "v3/attach/receipt.txt"))), syncA);
      await(() -> "paid".equals(read(dir.resolve("b/attach/receipt.txt").toFile())), syncB);

      // a forced resync from the master replaces the folder's change files with one fresh trunk
      PelnoviaSyncableItem y = note(a, "after reset");
      // Change files present before the reset; afterwards none of them may remain unless it is a
      // trunk file.
      List<String> before = changeFiles(shared);
      syncA.forceResyncFromLocal();
      // A removes the push marker when the resync finishes, and a new trunk file must appear.
      await(() -> !new File(dir.toFile(), "a/" + Syncer.FORCE_PUSH_RESYNC_FILE).exists()
          && changeFiles(shared).stream().anyMatch(name -> name.startsWith("trunk-")), syncA);
      assertTrue(changeFiles(shared).stream()
          .noneMatch(name -> before.contains(name) && !name.startsWith("trunk-")));
      File pullMarker = dir.resolve("b/" + Syncer.FORCE_PULL_RESYNC_FILE).toFile();
      // Dropping the pull marker into B's folder makes B reload from the shared folder; B deletes
      // it when done.
      assertTrue(pullMarker.createNewFile());
      await(() -> !pullMarker.exists(), syncB);
      assertEquals("after reset", text(b, y));
      // The earlier deletion of x still holds after the pull.
      assertNull(b.getItemForID(x.getUUID()));
    } finally {
      syncA.stopSyncing();
      syncB.stopSyncing();
    }
  }

  @Test
  void logMaintenanceArchivesRestoresAndDeletes() throws Exception {
    File folder = dir.toFile();
    FileStorage storage = new FileStorage(folder);
    SyncRecord change = new SyncRecord();
    change.setLabel("mod.note");
    change.put("id", "n1");
    change.put("text", "old");
    storage.writeToFileAtomically(change.writeToBytes(), "tiksync/in/old.mdtxn");
    storage.writeToFileAtomically(change.writeToBytes(), "tiksync/in/new.mdtxn");
    StreamTable processed = new StreamTable();
    // An old processed time, so old.mdtxn is archived while new.mdtxn, processed now, stays.
    processed.put("old.mdtxn", 1420113600000L); // 2015-01-01
    processed.put("new.mdtxn", System.currentTimeMillis());
    try (OutputStream out = new FileOutputStream(new File(folder, "tiksync/processed.dct"))) {
      processed.writeTo(out);
    }
    // Kept to check that restoring the archive brings the change back byte for byte.
    byte[] bytes = Files.readAllBytes(new File(folder, "tiksync/in/old.mdtxn").toPath());

    Syncer syncer = AccountBook.openBook(folder).getSyncer();
    syncer.compressLocalStorage();
    // The archive file is named by the year and month of old.mdtxn's processed time.
    assertTrue(storage.exists("archive/201501.mdtxnarchive"));
    assertFalse(storage.exists("tiksync/in/old.mdtxn"));
    assertTrue(storage.exists("tiksync/in/new.mdtxn"));

    syncer.revertAllArchives();
    assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "tiksync/in/old.mdtxn").toPath()));
    assertTrue(storage.listFiles("archive").isEmpty());

    syncer.deleteLocalHistory();
    assertTrue(storage.listFiles("tiksync/in").isEmpty());
  }

  @Test
  void statusText() {
    // The text is the status code, a colon, then a description; the SYNCING case appends the
    // message and progress.
    assertEquals("OK: OK", new SyncStatus().toString());
    assertEquals("SYNCING: Syncing: msg: Processed 3 of 10 changes",
        new SyncStatus(SyncStatus.StatusCode.SYNCING, "msg", 3, 10).toString());
    assertEquals("PAUSED: ", new SyncStatus(SyncStatus.StatusCode.PAUSED, "", 0, 0).toString());
  }
}
