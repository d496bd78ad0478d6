/*
 * Launches the BuildInfo and Main programs as separate java processes with user.home redirected
 * into the temp dir. Each launch increments runs and sends stdout and stderr to out<runs> and
 * err<runs>. Tests follow Main's progress by polling its stderr, stop it with a signal, and read
 * the book's tiksync/trunk through SyncRecord to compare item ids across runs and between two
 * books that sync through a shared folder.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.controller.ControllerTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.tiksync.SyncRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the programs as a user would, each in its own JVM. */
class ProgramTest {
  @TempDir
  Path dir;
  /**
   * start() increments this before naming the files, so the first run writes out1/err1 and the
   * latest run's files are always numbered runs.
   */
  private int runs = 0;

  private Process start(String... args) throws Exception {
    // Uses the running JDK's java binary. The relative classpath entries assume the working
    // directory is the project root.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + dir.resolve("home"),
        "-cp", "target/classes" + File.pathSeparator + "target/test-classes"));
    command.addAll(List.of(args));
    runs++;
    return new ProcessBuilder(command).redirectOutput(dir.resolve("out" + runs).toFile())
        .redirectError(dir.resolve("err" + runs).toFile()).start();
  }

  private String out(int run) throws Exception {
    return Files.readString(dir.resolve("out" + run));
  }

  /**
   * Returns "" when the file cannot be read, so polling before the process has written anything
   * simply reads as "not yet".
   */
  private String err(int run) {
    try {
      return Files.readString(dir.resolve("err" + run));
    } catch (Exception e) {
      return "";
    }
  }

  private String[] run(String... args) throws Exception {
    Process p = start(args);
    // Waits at most 30 s, then returns stdout, stderr and the exit code as a string.
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    return new String[] {out(runs), err(runs), String.valueOf(p.exitValue())};
  }

  @Test
  void buildInfo() throws Exception {
    String buildInfo = "com.pelnovia.apps.md.controller.BuildInfo";
    // Each flag prints its value in the order given and repeats are printed again, while other
    // words are echoed: -b gives 4097, -v gives 2022.6, -d gives "Pelnovia 2022.6 (4097)", -w
    // gives 2022.6.4097.0, then hello, 4097 and 2022.6.4097.0 again.
    assertArrayEquals(new String[] {"4097 2022.6 Pelnovia 2022.6 (4097) 2022.6.4097.0 hello 4097 2022.6.4097.0", "0"},
        pick(run(buildInfo, "-b", "-v", "-d", "-w", "hello", "-b", "-w")));
    // The -D option comes before the class name, so it is a JVM system property; it points at a
    // test resource that supplies different build values.
    assertArrayEquals(new String[] {"2023 2023.0.4097.0 Testnovia 2023 (4097)", "0"},
        pick(run("-Dpelnovia_source_info=/com/pelnovia/apps/md/controller/test_source.info", buildInfo, "-v", "-w", "-d")));
    // -h wins even after -v: nothing reaches stdout, the usage text goes to stderr and the exit
    // code is 1.
    String[] help = run(buildInfo, "-v", "-h", "-b");
    assertEquals("", help[0]);
    assertTrue(help[1].contains("BuildInfo [-b|-v|-d|-h|-w|argstoecho]*"));
    assertEquals("1", help[2]);
  }

  private static String[] pick(String[] result) {
    return new String[] {result[0], result[2]};
  }

  /** Starts Main on the book and waits until it runs. */
  private Process startMain(File book) throws Exception {
    Process p = start("com.pelnovia.apps.md.controller.Main", book.getPath());
    // Copied into a local variable because the lambda needs an effectively final value and later
    // launches change runs.
    int run = runs;
    waitFor(() -> err(run).contains("Ctrl-C stops it"));
    return p;
  }

  /**
   * Ctrl-C sends SIGINT; a JVM started with SIGINT ignored (as under a background job) can't see
   * it, and then SIGTERM takes the same shutdown path.
   */
  private void ctrlC(Process p) throws Exception {
    // On Linux, the SigIgn line in /proc/<pid>/status is a hex mask where bit n-1 stands for
    // signal n, so the value 2 tests SIGINT (signal 2).
    String ignored = Files.readAllLines(Path.of("/proc/" + p.pid() + "/status")).stream()
        .filter(l -> l.startsWith("SigIgn:")).findFirst().get().substring(7).trim();
    boolean intIgnored = (Long.parseLong(ignored, 16) & 2) != 0;
    new ProcessBuilder("kill", intIgnored ? "-TERM" : "-INT", String.valueOf(p.pid())).start().waitFor();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    // Checks the stderr of the latest run, so this must be called on the most recently started
    // process.
    assertTrue(err(runs).contains("Book saved"));
  }

  /**
   * Reads records until readSet reports no more, collecting each record's "id".
   */
  private static Set<String> trunkIDs(File book) throws Exception {
    Set<String> ids = new HashSet<>();
    try (InputStream in = new FileInputStream(new File(book, "tiksync/trunk"))) {
      SyncRecord rec = new SyncRecord();
      while (rec.readSet(in)) {
        ids.add(rec.get("id"));
      }
    }
    return ids;
  }

  @Test
  void mainMakesFindsAndSavesBook() throws Exception {
    File book = dir.resolve("book").toFile();
    Process p = startMain(book);
    waitFor(() -> new File(book, "tiksync/trunk").isFile());
    // Still alive half a second after the trunk appears, showing Main keeps running after making
    // the book.
    Thread.sleep(500);
    assertTrue(p.isAlive());
    ctrlC(p);
    assertEquals("", out(runs));
    assertTrue(dir.resolve("home/.pelnovia/tmp").toFile().isDirectory());
    Set<String> ids = trunkIDs(book);
    assertFalse(ids.isEmpty());

    // A second run on the existing book leaves the same ids, so Main opens the book rather than
    // making a new one.
    ctrlC(startMain(book));
    assertEquals(ids, trunkIDs(book));
  }

  private static void syncSettings(File book, File shared, boolean master) throws Exception {
    book.mkdirs();
    // Points sync.folder at the shared folder and adds sync.master set to false only for the
    // non-master book.
    Files.writeString(new File(book, "storage.settings").toPath(), "\"\"{\"sync.folder\"=\"" + shared
        + "\";" + (master ? "" : "\"sync.master\"=\"false\";") + "}\n");
  }

  /** Runs Main on the book until a sync pass has ended. */
  private void syncOnce(File book) throws Exception {
    Process p = startMain(book);
    int run = runs;
    // A stderr line ending in ": OK: OK" is taken as the end of a sync pass.
    waitFor(() -> err(run).contains(": OK: OK"));
    ctrlC(p);
  }

  @Test
  void twoBooksSyncThroughSharedFolder() throws Exception {
    File shared = dir.resolve("shared").toFile();
    File master = dir.resolve("master").toFile();
    File second = dir.resolve("second").toFile();
    syncSettings(master, shared, true);
    syncSettings(second, shared, false);

    syncOnce(master);
    // The master's first pass resets the shared folder. The second book then resets its local
    // folder from it and ends up with the master's ids.
    assertTrue(err(runs).contains("Sync status of " + master + ": RESETTING_SYNC_FOLDER"));
    Set<String> masterIDs = trunkIDs(master);
    syncOnce(second);
    assertTrue(err(runs).contains("Sync status of " + second + ": RESETTING_LOCAL_FOLDER"));
    assertEquals(masterIDs, trunkIDs(second));

    // Opened directly in this JVM while no Main process runs, so nothing else writes the folder
    // during the edit and save.
    AccountBook book = AccountBook.openBook(second);
    PelnoviaSyncableItem note = new PelnoviaSyncableItem(book);
    note.setParameter("obj_type", "note");
    assertTrue(note.syncItem());
    book.save();
    syncOnce(second);
    syncOnce(master);
    assertTrue(err(runs).contains("PULLING_CHANGES"));
    // After the second book pushes and the master pulls, the master is expected to gain exactly
    // the new note's id.
    masterIDs.add(note.getUUID());
    assertEquals(masterIDs, trunkIDs(master));
  }
}
