/*
 * Exercises the desktop controller against a redirected home folder: directory setup,
 * file-extension and country-name lookups, the background worker's saving, net syncing and
 * draining on shutdown, pushes to a shared sync folder, and reminder auto-commits. Tests that move
 * user.home point it at a subfolder of the JUnit temp dir through initHome, and restore() puts the
 * real value back after each test. Because the worker and syncer run on their own threads, checks
 * poll with waitFor. The worker's scheduling is checked by reading its private deadline fields
 * through reflection.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.controller.Common.FileExtension;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.Reminder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {
  @TempDir
  Path dir;
  /**
   * Captured when the instance is built, before any test changes user.home; JUnit builds a new
   * instance for each test method by default, so restore() always gets the JVM's starting value
   * back.
   */
  private final String home = System.getProperty("user.home");

  @AfterEach
  void restore() {
    System.setProperty("user.home", home);
  }

  /**
   * Polls up to 400 times at 50 ms, about 20 s in all. The final assertion evaluates the condition
   * once more, so a condition that never comes true fails the test instead of returning quietly.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * The property is set before initialising directories so the root lands under the temp folder,
   * as <name>/.pelnovia; the first test asserts exactly that path.
   */
  private File initHome(String name) {
    System.setProperty("user.home", dir.resolve(name).toString());
    Common.initialiseDirectories(new PlatformHelper());
    return Common.getRootDirectory();
  }

  /**
   * getDeclaredField only finds fields declared in BackgroundOpsThread itself, so the name must be
   * one of its own long fields, not an inherited one.
   */
  private static long deadline(BackgroundOpsThread worker, String name) throws Exception {
    var field = BackgroundOpsThread.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.getLong(worker);
  }

  @Test
  void dataDirectoriesAreMadeAndTmpEmptied() throws Exception {
    // The stale file is written into tmp before initialisation so that the later empty listing
    // shows existing tmp contents get removed, not just that the folder gets created.
    File stale = dir.resolve("h/.pelnovia/tmp/stale.txt").toFile();
    stale.getParentFile().mkdirs();
    Files.writeString(stale.toPath(), "old");

    File root = initHome("h");
    assertEquals(dir.resolve("h/.pelnovia").toFile(), root);
    for (String sub : new String[] {"fmodules", "tmp", "python", "archive"}) {
      assertTrue(new File(root, sub).isDirectory(), sub);
    }
    assertTrue(dir.resolve("h/Documents/Pelnovia").toFile().isDirectory());
    assertEquals(0, Common.getTemporaryDirectory().list().length);
    assertEquals(new File(root, "config.dict"), Common.getPreferencesFile());
    // The preferences path is fixed under the root, but initialisation alone does not create the
    // file.
    assertFalse(Common.getPreferencesFile().exists());
  }

  @Test
  void fileExtensionsAndCountryNames() {
    // The expected results show the match is case-insensitive and looks only past the last path
    // separator: "dir.x/noext" gives null even though its folder name holds a dot.
    assertEquals(FileExtension.MD_ACCOUNT_BOOK, FileExtension.fromFilename("dir.x/My Book.PELNOVIA"));
    assertNull(FileExtension.fromFilename("dir.x/noext"));
    assertNull(FileExtension.fromFilename("a.txt"));
    // fromString is expected to ignore surrounding spaces and leading dots, so " ..Qif " resolves
    // to QIF.
    assertEquals(FileExtension.QIF, FileExtension.fromString(" ..Qif "));
    assertNull(FileExtension.fromString(null));
    assertTrue(FileExtension.MD_ROOT_FILE.matchesString(Common.ROOT_ACCOUNT_EXTENSION));
    assertFalse(FileExtension.MD_OLD_FILE.matchesString(Common.ROOT_ACCOUNT_EXTENSION));
    assertFalse(FileExtension.XML.matchesString(null));

    // Two- and three-letter codes both resolve (UK, DEU) and padding is trimmed, yet lower-case
    // "us" and the unknown "XYZ" come back unchanged.
    assertNull(Common.getCountryName(null));
    assertEquals("United States of America", Common.getCountryName(" US "));
    assertEquals("Great Britain", Common.getCountryName("UK"));
    assertEquals("Germany", Common.getCountryName("DEU"));
    assertEquals("us", Common.getCountryName("us"));
    assertEquals("XYZ", Common.getCountryName("XYZ"));
  }

  /** Adds a synced note to the book; returns the note. */
  private static PelnoviaSyncableItem note(AccountBook book) {
    PelnoviaSyncableItem note = new PelnoviaSyncableItem(book);
    note.setParameter("obj_type", "note");
    assertTrue(note.syncItem());
    return note;
  }

  /** Starts a Main on a new book holding one unsaved note; returns the note's id. */
  private static String startWithNote(Main main, File book, List<String> events) throws Exception {
    // The listener is added after the note is made, so events only records what happens once the
    // worker runs.
    main.openBook(book);
    PelnoviaSyncableItem note = note(main.getCurrentAccountBook());
    main.addAppEventListener(events::add);
    return note.getUUID();
  }

  /**
   * A plain text search for the id in the trunk file. holds returns false on any read error, so a
   * trunk not yet written counts as "not yet" while polling.
   */
  private static boolean trunkHolds(File book, String id) {
    return holds(new File(book, "tiksync/trunk"), id);
  }

  private static boolean holds(File file, String id) {
    try {
      return Files.readString(file.toPath()).contains(id);
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  void backgroundWorkerSavesSyncsAndDrainsOnStop() throws Exception {
    initHome("a");
    Main main = new Main();
    File book = dir.resolve("a-book").toFile();
    List<String> events = new CopyOnWriteArrayList<>();
    String note = startWithNote(main, book, events);
    // Taken before start() so it is an early bound. The next autosave deadline is then expected
    // between start + 20000 and now + 20000 ms.
    long start = System.currentTimeMillis();
    BackgroundOpsThread worker = main.start();
    waitFor(() -> trunkHolds(book, note));
    long nextSave = deadline(worker, "nextAutoSave");
    assertTrue(nextSave >= start + 20000 && nextSave <= System.currentTimeMillis() + 20000);
    // Saving by itself is expected to raise no app events.
    assertEquals(List.of(), events);

    worker.scheduleNetSync();
    waitFor(() -> events.contains("pelnovia:netsync"));
    // Once the requested net sync has run, the deadline reads 0 under the default settings,
    // meaning no further net sync is scheduled.
    assertEquals(0, deadline(worker, "nextNetSync"));

    // Two 300 ms tasks are queued just before shutdown. done being 2 right after shutdown()
    // returns shows that shutdown waits for queued work to finish and for the thread to end.
    AtomicInteger done = new AtomicInteger();
    for (int i = 0; i < 2; i++) {
      worker.runOnBackgroundThread(() -> {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        done.incrementAndGet();
      });
    }
    main.shutdown();
    assertEquals(2, done.get());
    assertFalse(worker.isAlive());

    // no periodic save, and a net sync at start repeated 12 h later
    File root = initHome("b");
    // Written after initHome and before new Main(), so this Main reads these settings.
    Files.writeString(new File(root, "config.dict").toPath(),
        "{ \"save_periodically\" = \"false\"  \"net.auto_download\" = \"true\" }");
    Main quiet = new Main();
    File book2 = dir.resolve("b-book").toFile();
    events.clear();
    String note2 = startWithNote(quiet, book2, events);
    worker = quiet.start();
    waitFor(() -> events.contains("pelnovia:netsync"));
    // With periodic saving off, the note has not reached the trunk even after a sync has run.
    assertFalse(trunkHolds(book2, note2));
    BackgroundOpsThread w = worker;
    // The 12-hour deadline may be set after the netsync event fires, so it is polled until it is
    // non-zero.
    waitFor(() -> {
      try {
        return deadline(w, "nextNetSync") != 0;
      } catch (Exception e) {
        return false;
      }
    });
    long twelveHours = 12 * 60 * 60 * 1000L;
    long nextNet = deadline(worker, "nextNetSync") - System.currentTimeMillis();
    // The window allows up to 60 s between setting the deadline and reading it here; for example,
    // reading 43 170 000 ms left passes because it falls within 43 140 000 to 43 200 000.
    assertTrue(nextNet > twelveHours - 60000 && nextNet <= twelveHours);
    quiet.shutdown();
    // The note reaches the trunk only at shutdown, so shutdown saves even with periodic saving
    // off.
    assertTrue(trunkHolds(book2, note2));
  }

  @Test
  void pushedChangeOutlivesTheDeletedSyncHistory() throws Exception {
    File folder = dir.resolve("s-book").toFile();
    File shared = dir.resolve("s-shared").toFile();
    AccountBookWrapper wrapper = AccountBookWrapper.openWrapper(folder);
    AccountBook book = wrapper.getBook();
    // The sync folder is set in the book's local storage before syncing starts. key_test appearing
    // in the shared folder shows the first pass has set the folder up.
    book.getLocalStorage().put(AccountBook.SYNC_FOLDER_KEY, shared.getPath());
    wrapper.startSyncing();
    waitFor(() -> new File(shared, "key_test").exists());
    PelnoviaSyncableItem note = note(book);
    // a later pass pushes the note, pulls nothing and deletes the pushed file from tiksync/in
    File[] none = new File[0];
    // Each poll interrupts the sync thread so that a new pass starts without waiting for its
    // interval. The loop ends only when a file in shared/v3 holds the note id and tiksync/in is
    // empty. requireNonNullElse covers listFiles returning null while a folder does not exist.
    waitFor(() -> {
      book.getSyncer().interruptSyncThread();
      return Arrays.stream(Objects.requireNonNullElse(new File(shared, "v3").listFiles(), none))
          .anyMatch(f -> holds(f, note.getUUID()))
          && Objects.requireNonNullElse(new File(folder, "tiksync/in").listFiles(), none).length == 0;
    });
    wrapper.stopSyncing();
    // Reopened from disk after stopping: the note is still found although its pushed copy was
    // deleted from tiksync/in.
    assertNotNull(AccountBook.openBook(folder).getItemForID(note.getUUID()));
  }

  /** Opens a book with a bank account and a reminder of a rent payment due on 2020-01-01. */
  private static Account bookWithDueReminder(Main main, File folder) throws Exception {
    // The reminder's date is an int in yyyymmdd form, already past, so the worker should commit it
    // on its first pass.
    AccountBook book = main.openBook(folder).getBook();
    Account bank = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    bank.syncItem();
    Account rent = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    rent.syncItem();
    ParentTxn template = new ParentTxn(book);
    template.setAccount(bank);
    template.addSplit(rent, 100);
    Reminder reminder = new Reminder(book);
    reminder.setTransaction(template);
    reminder.setNextDate(20200101);
    reminder.setRepeat(0, 0);
    reminder.syncItem();
    return bank;
  }

  @Test
  void workerCommitsDueRemindersUnlessTurnedOff() throws Exception {
    initHome("r");
    Main main = new Main();
    Account bank = bookWithDueReminder(main, dir.resolve("r-book").toFile());
    AccountBook book = main.getCurrentAccountBook();
    main.start();
    waitFor(() -> book.getTransactionSet().getTransactionsForAccount(bank).getSize() == 1);
    // The committed transaction carries the reminder's date, not the date it was committed.
    assertEquals(20200101, book.getTransactionSet().getTransactionsForAccount(bank).getTxnAt(0).getDateInt());
    main.shutdown();

    Main off = new Main();
    Account offBank = bookWithDueReminder(off, dir.resolve("off-book").toFile());
    // The flag is set in the book's local storage before start(), so the worker sees it from its
    // first pass onward.
    off.getCurrentAccountBook().getLocalStorage().put("do_autocommits", "false");
    off.start();
    off.shutdown();
    assertEquals(0, off.getCurrentAccountBook().getTransactionSet().getTransactionsForAccount(offBank).getSize());
  }
}
