package com.zaltaria.tiksync;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;

/**
 * Syncs data to a remote source, that will be synced across multiple computers.
 * 
 * This abstracts away all the details involved in maintaining "trunk" files,
 * uploading local changes as txn files, pulling remote changes, and pushing
 * local changes.
 * 
 */
public class Syncer {
    public static final String TXN_TYPE_DEL = "del";
    public static final String TXN_TYPE_DEL_PREFIX = TXN_TYPE_DEL + ".";

    public static final String UPLOAD_FILE_NAME = "txns.upload";
    
    /** transactions created locally are placed here on the local storage before uploading to syncDir */
    public static final String OUTGOING_PATH = "tiksync/out";
    /** If this marker file is placed into local storage, we'll clear out old sync data in syncDir and upload a fresh trunk file */
    public static final String FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync";
    /**
     * If this file is missing from local storage, we'll push a new sync info file and key test file to syncDir.
     **/
    public static final String DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info";
    /**
     * If this marker file exists in local storage, we'll clear out/reset local data to match syncDir 
     * (discarding unsynced local changes, and restoring deleted changes from syncDir) 
     **/
    public static final String FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync";
    /**
     * Where txn-files downloaded from syncDir are stored locally.
     */
    public static final String INCOMING_PATH = "tiksync/in";
    /** when downloading new trunk files from syncDir, they're temporarily stored here */
    public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl";
    /** when saving trunk file, first write to temp file, then do an atomic rename */
    public static final String TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv";
    /** file where trunk items are serialized */
    public static final String TRUNK_FILE_NAME = "tiksync/trunk";
    public static final String HISTORY_PATH = "tiksync/archive";

    private static final String PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct";
    private static boolean FIX_FILE_TIMESTAMPS = false;

    public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";

    /** When tracking outgoing transactions, new transactions are added to a temporary file until they can be synced. */
    public static final String TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp";
    /** once an outgoing txn file is closed, it's renamed to this extension to mark it as ready for upload. */
    public static final String TXN_FILE_EXTENSION = "txn";
    private static final String SYNC_FILE_TXN_PATH_PREFIX = "v3";
    private static final String OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2";
    private static final String ONLINE_OLD_TRUNK_FILENAME = "mdata-v1";

    /**
     * Used to tag txns with the file they were read from when debugging
     */
    private static final String SYNCER_ORIG_FILE_KEY = "_txnfile";

    public static final String OUTGOING_TXN_FILE_EXTENSION = "mdtxn";

    public static final String SYNC_INFO_FILE = "tiksync_info.txt";
    public static final String SYNC_KEY_TEST_FILE = "key_test";
    public static final String SYNC_KEY_TEST_VALUE = "Hello, how are you?";
    public static final String SYNC_KEY_TEST_KEY = "test";

    public static boolean DEBUG = false;
    private static final boolean DEBUG_DATA = false;

    private final DateFormat trunkFileSuffixDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private final DateFormat logFileDateFormat;
    private static SimpleDateFormat txnLogDateFormat = new SimpleDateFormat("yyyyMMdd");

    public static final String ATTACHMENTS_FOLDER = "attach";

    private final SyncStorage storage;
    private SyncableDoc doc;

    private SyncFolder syncFolder;
    
    private SyncDelegate syncCallback;

    private SyncStatus status = new SyncStatus();
    private final List<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();

    private final Object docLock = new Object();
    private final Object pushLock = new Object();
    private final Object pauseLock = new Object();

    private boolean keepSyncing = true;
    private boolean isSyncing = false;
    private OutputStream outgoingTxnFile = null;
    private String outgoingTxnFilePath = null;
    private HashMap<String, Long> deletedItems = new HashMap<String, Long>();

    private StreamTable processedTxnFiles = new StreamTable();

    private SyncThread syncThread;

    private boolean paused = false;

    private FilenameFilter txnFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accepts(String filename) {
            // Lower-cases the name and keeps only the part after the last '/'. Example:
            // "v3/ABC.MDTXN" becomes "abc.mdtxn" and is accepted, while "._x.txn" is rejected as a
            // dot file.
            if (filename == null)
                return false;
            filename = filename.toLowerCase();
            // reverse search for last slash
            int slashIdx = filename.lastIndexOf('/');
            if (slashIdx >= 0)
                filename = filename.substring(slashIdx+1);
            
            if (filename.startsWith("."))
                return false;
            if (filename.equals("txns.out"))
                return true;
            if (filename.endsWith(".txns"))
                return true;
            if (filename.endsWith(".txn"))
                return true;
            if (filename.endsWith("."+OUTGOING_TXN_FILE_EXTENSION))
                return true;
            return false;
        }
    };
    private FilenameFilter strictTxnFileFilter = new FilenameFilter() {
        @Override
        public boolean accepts(String filename) {
            if (filename == null)
                return false;
            filename = filename.toLowerCase();
            // reverse search for last slash
            int slashIdx = filename.lastIndexOf('/');
            if (slashIdx >= 0)
                filename = filename.substring(slashIdx+1);
            
            if (filename.startsWith("."))
                return false;
            // Only ".mdtxn" (any case) counts as a sync-folder txn file. This covers remote
            // listing, the trunk check and stale-file deletion.
            if (filename.endsWith("."+OUTGOING_TXN_FILE_EXTENSION))
                return true;
            return false;
        }
    };

    public Syncer(SyncableDoc doc) {
        if (doc == null)
            throw new NullPointerException();
        this.doc = doc;
        this.storage = doc.getLocalStorage();

        logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
        logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // A missing or unreadable processed-file map leaves it empty, so every txn file is treated
        // as new on the next load.
        InputStream processedIn = null;
        try {
            if (storage.exists(PROCESSED_TXN_FILES_FILENAME))
                processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME);
            if (processedIn != null)
                processedTxnFiles.readFrom(processedIn);
        } catch (Exception e) {
            System.err.println("Error reading processed transaction file state");
        } finally {
            if (processedIn != null) {
                try {
                    processedIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public SyncStatus getStatus() { return this.status; }

    /**
     * Scans the archive folder for archived txn files, and restores their contents
     */
    void revertAllArchives() {
        try {
            for (String archiveFile : storage.listFiles("archive")) {
                uncompressArchive("archive/" + archiveFile, INCOMING_PATH+"/");
                storage.delete("archive/" + archiveFile);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public SyncableDoc getSyncedDocument() {
        return doc;
    }

    public void setCallback(SyncDelegate callback) {
        this.syncCallback = callback;
    }
    
    public void setSyncFolder(SyncFolder syncFolder) {
        this.syncFolder = syncFolder;
        keepSyncing = true;
    }

    public void doInitialLoad() throws Exception {
        // if a pull resync is pending, don't bother loading local data - it's
        // going to be replaced from the sync folder
        if (!storage.exists(FORCE_PULL_RESYNC_FILE)) {
            // Any applied update, deletion or obsolete record makes loadAllSyncedItems return
            // true, and then a fresh trunk is saved.
            boolean needsCleanup = loadAllSyncedItems();
            if (needsCleanup)
                saveNewTrunkFile(false);
        }
    }

    /**
     * Reads in any existing "trunk" data, and replays against any outgoing/incoming transactions.
     */
    boolean loadAllSyncedItems() throws Exception {
        // Finished-load is set to true again in finally, even when loading throws.
        doc.setFinishedInitialLoad(false);
        boolean needsCleanup = false;
        try {
            SyncStorage storage = doc.getLocalStorage();

            long startTime = System.currentTimeMillis();
            if (storage.exists(TRUNK_FILE_NAME)) {
                System.err.println("reading trunk data " + TRUNK_FILE_NAME);
                // allNewTxns=true: trunk records skip the item lookup and are all created as new
                // items.
                needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME, true);
            }
            System.err.println("trunk data loaded ("+((System.currentTimeMillis()-startTime)/1000f)+" seconds), checking for incremental updates");

            System.err.println("loading un-synced txn files...");
            List<String> outgoing = storage.listFiles(OUTGOING_PATH);
            for (String filename : outgoing) {
                // This name test is case-sensitive and differs from txnFilenameFilter. It skips
                // names starting with "._" and does not accept ".mdtxn" or ".txn-tmp" files.
                if (!(filename.equals("txns.out") || filename.endsWith(".txns") || filename.endsWith(".txn")) || filename.startsWith("._"))
                    continue;
                // processedTxnFiles is keyed by bare file name, shared by the in and out folders
                // and by remote v3 names. A name recorded from either side counts as processed for
                // both.
                if (processedTxnFiles.containsKey(filename))
                    continue;
                try {
                    if (applyTxnsFromStream(OUTGOING_PATH + "/" + filename, false))
                        needsCleanup = true;
                    processedTxnFiles.put(filename, System.currentTimeMillis());
                } catch (Exception t) {
                    // A file that fails to decrypt is marked processed and never retried. Records
                    // read before the failure stay applied. Any other error leaves the file
                    // unmarked, so it is tried again on the next load.
                    if (isBadPaddingError(t)) {
                        // a decryption failure means the file is corrupted; mark it processed and skip it
                        processedTxnFiles.put(filename, System.currentTimeMillis());
                        System.err.println("warning: outgoing txn file '"+filename+"' may have been corrupted. Skipping the remainder, but it may be best to delete it.");
                        t.printStackTrace();
                    } else {
                        System.err.println("error loading txn file " + OUTGOING_PATH+"/"+filename+"; continuing. error: "+t);
                    }
                }
            }

            System.err.println("loading synced txn files...");
            List<String> txnFiles = storage.listFiles(INCOMING_PATH);
            for (String filename : txnFiles) {
                // only load txn files, and don't reload ones already processed
                if (!txnFilenameFilter.accepts(filename))
                    continue;
                if (processedTxnFiles.containsKey(filename))
                    continue;
                try {
                    if (applyTxnsFromStream(INCOMING_PATH + "/" + filename, false))
                        needsCleanup = true;
                    processedTxnFiles.put(filename, System.currentTimeMillis());
                } catch (Exception e) {
                    if (isBadPaddingError(e)) {
                        processedTxnFiles.put(filename, System.currentTimeMillis());
                        System.err.println("warning: incoming txn file '"+filename+"' may have been corrupted. Skipping the remainder, but it may be best to delete it.");
                        e.printStackTrace();
                    } else {
                        System.err.println("error loading txn file " + INCOMING_PATH+"/"+filename+"; continuing. error: "+e);
                    }
                }
            }
        } finally {
            doc.setFinishedInitialLoad(true);
        }
        return needsCleanup;
    }

    /**
     * Walks the whole cause chain. It also matches any class whose name ends in
     * "BadPaddingException", not only javax.crypto's.
     */
    private static boolean isBadPaddingError(Throwable t) {
        while (t != null) {
            if (t instanceof BadPaddingException)
                return true;
            if (t.getClass().getName().endsWith("BadPaddingException"))
                return true;
            t = t.getCause();
        }
        return false;
    }

    public void replaceLocalDataWithSynced() throws Exception {
        doc.resetLocalData();
        loadAllSyncedItems();
    }

    /**
     * Save SyncRecord objects for all synced items - used to boostrap on the next startup
     * @param resetSyncState if true, the .mdtxn files in the local outgoing and incoming folders are deleted
     */
    public void saveNewTrunkFile(boolean resetSyncState) throws Exception {
        long startTime = System.currentTimeMillis();
        final SyncStorage storage = doc.getLocalStorage();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // This snapshot is taken before the trunk is written. Entries added afterwards are
        // persisted only on the next save.
        processedTxnFiles.writeTo(bout);

        // don't allow pushing any out or txn files while this runs, else we get an inconsistent store
        synchronized (pushLock) {
            // Listed before the log is flushed, so the .txn file produced by that flush is not in
            // txnOutFiles.
            List<String> txnOutFiles = storage.listFiles(Syncer.OUTGOING_PATH);
            List<String> txnInFiles = storage.listFiles(Syncer.INCOMING_PATH);

            // finish pushing out any new txns, otherwise they'd be lost anyway
            syncTxnLogToStorage();

            Writer wout = new BufferedWriter(new OutputStreamWriter(storage.openFileForWriting(TRUNK_SAVE_FILE_NAME), StandardCharsets.UTF_8));
            try {
                SyncRecord info = new SyncRecord();
                for (SyncableItem item : doc.allItems()) {
                    info.clear();
                    item.itemWillSync(info);
                    String itemType = item.getSyncItemType();
                    info.setLabel("mod." + itemType);
                    info.writeSet(wout);
                }
            } finally {
                wout.close();
            }
            if (DEBUG)
                System.err.println("DATA: finished writing in " + ((System.currentTimeMillis()-startTime)/1000.0) + " seconds");

            startTime = System.currentTimeMillis();

            doc.getLocalStorage().moveFile(Syncer.TRUNK_SAVE_FILE_NAME, Syncer.TRUNK_FILE_NAME);

            // the trunk file now contains everything, so the old txn files can go
            if (resetSyncState) {
                for (String outFilePath : txnOutFiles) {
                    // Only ".mdtxn" names are deleted from the outgoing folder. Pending ".txn"
                    // uploads there are kept.
                    if (outFilePath.endsWith("."+Syncer.OUTGOING_TXN_FILE_EXTENSION)) {
                        try {
                            storage.delete(OUTGOING_PATH + "/" + outFilePath);
                        } catch (Exception e) {
                            System.err.println("error deleting outgoing transaction files ("+e+"). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                        }
                    }
                }
                for (String f : txnInFiles) {
                    if (!f.endsWith("."+Syncer.OUTGOING_TXN_FILE_EXTENSION)) 
                        continue;
                    try {
                        storage.delete(INCOMING_PATH + "/" + f);
                    } catch (Exception e) {
                        System.err.println("error deleting incoming transaction file ("+f+"): "+e+"\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                    }
                }
            }
        }
        if (DEBUG)
            System.err.println("DATA: renaming/pushing from temp file took an additional " + ((System.currentTimeMillis()-startTime)/1000.0) + " seconds");

        // write these out here after they've been saved and such
        try {
            // Written after the trunk rename. If this write fails, the old map stays on disk and
            // files processed since then are applied again on the next load.
            doc.getLocalStorage().writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME);
        } catch (Exception e) {
            System.err.println("Error saving processed transaction log state");
        }
    }

    /**
     * Timestamp is mapped to a year and month number, ie 201502 for February 2015.
     */
    private String periodNameForDate(long fileTimestamp) {
        // map date to month
        int date = DateUtil.convertLongDateToInt(fileTimestamp);
        // Integer division by 100 drops the last two digits, which is the day when the int is
        // yyyyMMdd. For example yyyyMMdd / 100 gives yyyyMM.
        date = date / 100;
        return String.valueOf(date);
    }

    public void initializeAsNewSecondary() throws Exception {
        // mark the sync info as already pushed, as only the master should write it
        storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
    }

    /** Tracks stats like files archived and bytes saved from compression */
    private class CompressionStats {
        long filesArchived = 0;
        long bytesArchived = 0;
        long bytesInArchives = 0;
        @Override
        public String toString() {
            return filesArchived + " files archived " +bytesArchived+" -> "+bytesInArchives+" bytes (" +(bytesArchived-bytesInArchives)+" saved)";
        }
    }

    /**
     * Removes the already processed txn files from the local incoming folder.
     */
    public void deleteLocalHistory() {
        CompressionStats compressionStats = new CompressionStats();
        synchronized (pushLock) {
            System.err.println("Gathering a list of deleteable txn files");
            List<String> txnFiles = storage.listFiles(Syncer.INCOMING_PATH);
            for (String txnFilename : txnFiles) {
                // The processed entries are kept, so deleted files are not downloaded again by a
                // later pull.
                if (processedTxnFiles.containsKey(txnFilename)) {
                    // it's ok if cleanup fails this way - no functional impact beyond just cruft on disk
                    try {
                        if (DEBUG) System.err.println("removing ingested txn file: '"+txnFilename+"'");
                        storage.delete(Syncer.INCOMING_PATH + "/" + txnFilename);
                    } catch (Exception e) {
                        System.err.println("warning: unable to removed ingested txn file '"+txnFilename+"': "+e);
                    }
                }
            }
        }
    }

    /**
     * Moves old processed txn files into .mdtxnarchive files, one or more per month.
     */
    public void compressLocalStorage() {
        if (DEBUG) {
            System.err.println("debug mode; suppressing storage compression/archiving");
            return;
        }

        Map<String, List<String>> filesToArchiveByPeriod = new HashMap<String, List<String>>();
        CompressionStats compressionStats = new CompressionStats();
        
        // group the txn files by month
        int archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
        archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0); // last month
        archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1); // modifiers are cumulative
        synchronized (pushLock) {
            System.err.println("Compacting old transaction logs");

            categorizeTxnsForArchiving(Syncer.INCOMING_PATH, filesToArchiveByPeriod, archiveDate);

            // outgoing txns are only archived when no sync folder is assigned
            boolean syncingEnabled = syncFolder != null;
            if (!syncingEnabled)
                categorizeTxnsForArchiving(Syncer.OUTGOING_PATH, filesToArchiveByPeriod, archiveDate);

            if (filesToArchiveByPeriod.size() > 0) {
                System.err.println("Archiving transaction logs in " + filesToArchiveByPeriod.keySet().size() + " period(s)");
                for (String periodName : filesToArchiveByPeriod.keySet()) {
                    compressTxnFilesToArchive(periodName, filesToArchiveByPeriod.get(periodName));
                }
            }
        }
    }

    private void uncompressArchive(String archiveFile, String destFolder) throws Exception {
        System.err.println("restoring archive: " + archiveFile);
        ZipEntry entry;
        ZipInputStream in = new ZipInputStream(storage.openFileForReading(archiveFile));
        try {
            // Each file is written back under its entry's own name, which is the full storage path
            // recorded when archiving.
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                System.err.println(" extracting file: " + name);
                storage.writeFile(entry.getName(), in);
            }
            in.closeEntry();
            in.close();
        } finally {
            in.close();
        }
    }


    /**
     * Creates a smaller sized size transaction archive with a bunch of smaller transaction files, and
     * then deletes those txn files.
     * @param txnFiles list of all transaction files to archive; these will be deleted after moving to the archive
     */
    private void compressTxnFilesToArchive(String periodName, List<String> txnFiles) {
        if (periodName == null || txnFiles == null) {
            System.err.println("compressTxnFilesToArchive: missing period name and/or txn file list");
            return;
        }

        // Uses the first free name: archive/<period>.mdtxnarchive, then -1, -2 and so on. Earlier
        // archives for the same period are never overwritten.
        int periodNameIdx = 0;
        String archiveFile = "<uninitialized>";
        try {
            do {
                String periodSuffix = periodNameIdx == 0 ? "" : "-" + periodNameIdx;
                archiveFile = "archive/" + periodName + periodSuffix+ ".mdtxnarchive";
                periodNameIdx++;
            } while (storage.exists(archiveFile));
        } catch (Exception e) {
            System.err.println("Error determining existence of archive file '"+archiveFile+"'");
            return;
        }

        long startTime = System.currentTimeMillis();
        System.err.println("Compressing " + txnFiles.size() + " txn file(s) to '" + archiveFile+"'");

        try (BufferedOutputStream bout = new BufferedOutputStream(storage.openFileForWriting(archiveFile), 32768);
             ZipOutputStream zout = new ZipOutputStream(bout)) {

            for (String txnFile : txnFiles) {
                // Entries are named with the full storage path, so restoring writes each file back
                // to its original location.
                ZipEntry zipEntry = new ZipEntry(txnFile);
                // save time of zip for reference, might be useful
                Date modDate = storage.getModified(txnFile);
                if (modDate != null)
                    zipEntry.setTime(modDate.getTime());
                zout.putNextEntry(zipEntry);
                try (InputStream txnIn = new BufferedInputStream(storage.openFileForReading(txnFile), 512)) {
                    IOUtils.copyStream(txnIn, zout);
                }
                zout.closeEntry();
            }

            zout.close();
        } catch (Throwable t) {
            System.err.println("Error archiving transaction log files: " + t);
            t.printStackTrace(System.err);
            try {
                // best effort clean-up of partial archive file
                storage.delete(archiveFile);
            } catch (Exception e) {
                System.err.println("Unable to clean up incomplete archive file '"+archiveFile+"': "+e);
            }
            return;
        }

        // archive built OK, delete the individual files
        for (String txnFile : txnFiles) {
            // it's ok if cleanup fails this way - no functional impact beyond just cruft on disk
            try {
                System.err.println("removing archived txn file: '"+txnFile+"'");
                storage.delete(txnFile);
            } catch (Exception e) {
                System.err.println("warning: unable to removed archived txn file '"+txnFile+"': "+e);
            }
        }

        System.err.println("archived and removed "+txnFiles.size()+" file(s) in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void categorizeTxnsForArchiving(String storagePath, Map<String, List<String>> filesToArchiveByPeriod, int archiveDate) {
        List<String> txnFiles = storage.listFiles(storagePath);
        for (String txnFilename : txnFiles) {
            // The date used is when the file was processed, not its contents' timestamps. Files
            // with no processed entry (0) are never archived.
            long txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0);
            int txnFileDate = txnFileTimestamp == 0 ? 0 : DateUtil.convertLongDateToInt(txnFileTimestamp);
            // only archive processed transaction files that are old enough
            if (txnFileDate == 0 || txnFileDate > archiveDate)
                continue;
            String periodName = periodNameForDate(txnFileTimestamp);
            List<String> files = filesToArchiveByPeriod.get(periodName);
            if (files == null) {
                files = new ArrayList<String>();
                filesToArchiveByPeriod.put(periodName, files);
            }
            files.add(storagePath + "/" + txnFilename);
        }
    }

    public synchronized String downloadTrunkFile() throws Exception {
        InputStream in = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME);
        try {
            // Downloaded to a temp name and then moved, so a partial download never replaces the
            // trunk.
            doc.getLocalStorage().writeFile(TRUNK_DOWNLOAD_FILE_NAME, in);
            doc.getLocalStorage().moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME);
        } finally {
            in.close();
        }
        return TRUNK_FILE_NAME;
    }

    public synchronized void runInBackground() {
        // Only one sync thread at a time. A new one is started only if the previous thread has
        // ended.
        if (syncThread != null && syncThread.isAlive())
            return;
        syncThread = new SyncThread();
        keepSyncing = true;
        syncThread.start();
    }

    public synchronized void stopSyncing() {
        doc.syncingStopping();

        try {
            syncTxnLogToStorage();
        } catch (IOException e) {
            System.err.println("Error syncing transaction log to storage: "+e);
            e.printStackTrace(System.err);
        }

        keepSyncing = false;

        if (syncThread == null || !syncThread.isAlive())
            return;

        // ensure no one is pushing while we shut down
        synchronized (pushLock) {

            // more cautious than elegant, but ensure
            // there isn't anything to push up before
            // stopping the syncer
            try {pushOutgoingTxns();} 
            catch (Exception e) {
                System.err.println("Error pushing changes when stopping syncing: "+e);
                e.printStackTrace(System.err);
            }

            SyncThread syncThread = this.syncThread;
            if (syncThread == null || !syncThread.isAlive()) 
                return;
            System.err.println("Shutting down syncing for file");
            keepSyncing = false;
            try {
                synchronized (syncThread) {
                    syncThread.notifyAll();
                }
                // Waits at most 20 s. If join throws, the thread is only notified, not
                // interrupted.
                syncThread.join(20 * 1000);
            } catch (Exception e) {
                System.err.println("Error waiting for syncing thread to finish.  Will interrupt it and let it resume later");

                interruptSyncThread();

                e.printStackTrace(System.err);
            }

        }
    }

    public void interruptSyncThread() {
        if (DEBUG) System.err.println("giving the sync thread a kick");
        Thread thread = syncThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        }
    }

    public boolean isPausing() {
        return paused;
    }

    public void pauseThread() {
        synchronized (pauseLock) {
            paused = true;
        }
    }
    public void resumeThread() {
        
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notify();
        }
    }

    public boolean isRunningInBackground() {
        return syncThread != null && keepSyncing && syncThread.isAlive();
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void addSyncListener(SyncListener syncListener) {
        syncListeners.add(syncListener);
    }
    public void removeSyncListener(SyncListener syncListener) {
        syncListeners.remove(syncListener);
    }

    private void setStatus(SyncStatus newStatus) {
        // Equal statuses are dropped. The callback and the listeners are told of changes.
        if (newStatus.equals(status)) return; // no change
        status = newStatus;
        notifySyncStatusUpdate(newStatus);
    }
    private void notifySyncStatusUpdate(SyncStatus status) {
        SyncDelegate callback = this.syncCallback;
        if (callback != null)
            callback.syncStatusChanged(status);
        for (SyncListener listener : syncListeners)
            listener.syncStatusUpdated(status);
    }

    public void forceResyncFromLocal() throws Exception {
        // generates new trunk file, will trigger cleanup
        saveNewTrunkFile(true);
        // The marker is read only on a master. The next pass there uploads a fresh trunk and
        // clears the sync folder's old files.
        storage.writeToFileAtomically(new byte[0], FORCE_PUSH_RESYNC_FILE);
    }

    /**
     * Starts the syncer thread, and waits until the pending pull resync has completed or syncing stops.
     * @return true if the pull resync marker file no longer exists
     */
    public boolean waitForRemoteData() {
        runInBackground();

        // wait until tiksync/force_pull_resync a) no longer exists or
        // b) syncing is stopped
        try {
            // Polls every 500 ms. Returns false if the marker check fails.
            while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            System.err.println("Error waiting on initial sync: "+e);
            e.printStackTrace(System.err);
        }
        try {
            return !storage.exists(FORCE_PULL_RESYNC_FILE);
        } catch (Exception e) {
            System.err.println("Unable to determine if we've restored from initial sync (ie cannot determine if "+FORCE_PULL_RESYNC_FILE+" exists): "+e);
            return false;
        }
    }

    /**
     * Requests a pull resync, starts the syncer thread, and waits until the resync has completed or syncing stops.
     * @return true if the pull resync marker file still exists afterwards
     */
    public boolean resetSyncingAndWaitForRemoteData() throws Exception {
        storage.writeToFileAtomically(new byte[0], FORCE_PULL_RESYNC_FILE);
        runInBackground();

        // Note the opposite sense from waitForRemoteData: true here means the resync has not
        // finished.
        while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
            Thread.sleep(500);
        }
        return storage.exists(FORCE_PULL_RESYNC_FILE);
    }

    private class SyncThread extends Thread {

        public SyncThread() {
            super("TIKSync async thread");
        }

        @Override
        public void run() {
            while (keepSyncing) {

                synchronized (pauseLock) {
                    while (paused) {
                        setStatus(new SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0));
                        try {
                            // A timed wait: paused is re-checked every 30 s until resumeThread
                            // notifies pauseLock; the repeated PAUSED status is dropped as equal.
                            pauseLock.wait(30 * 1000);
                        } catch (InterruptedException e) {
                            // weird, we'll go out and repeat if we should.
                            e.printStackTrace();
                        }
                    }
                }
                if (!keepSyncing)
                    continue;

                // keep waiting until we have a sync folder
                if (syncFolder == null) {
                    if (DEBUG)
                        System.err.println("syncFolder not set... waiting");
                    setStatus(new SyncStatus(SyncStatus.StatusCode.NOT_CONFIGURED, null, 0, 0));
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                setStatus(new SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0));

                boolean shouldPushInfo = false;
                try {
                    // Info is pushed when the local marker is missing, or when the key test or
                    // info file is missing from the sync folder. A failed check counts as "don't
                    // push".
                    shouldPushInfo = !storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
                } catch (Exception e) {
                    System.err.println("warning: unable to check for existence of "+DELETE_TO_PUSH_NEW_SYNC_INFO_FILE+" in local storage; not a good sign");
                    e.printStackTrace();
                }

                // also push the info if the key test or sync info file is missing from the sync folder
                if (!shouldPushInfo) {
                    try {
                        shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE);
                    } catch (Exception e) {
                        System.err.println("warning: unable to check for existence of "+DELETE_TO_PUSH_NEW_SYNC_INFO_FILE+" in local storage; not a good sign");
                        e.printStackTrace();
                    }
                }

                final SyncStorage storage = doc.getLocalStorage();
                boolean trunkDataReset = false;
                try {
                    isSyncing = true;
                    doc.syncingBegan();
                    boolean resetLocalData = false;
                    if (!syncFolder.exists("")) {
                        syncFolder.createParents();
                    }

                    // Only the master may rewrite the sync folder: it pushes a fresh trunk and
                    // deletes the old txn files. A secondary can only reset its own local data.
                    if (doc.isSyncMaster()) {

                        // if there's a force push of local data, wipe an clear out any old data
                        boolean needToFullyResync = storage.exists(Syncer.FORCE_PUSH_RESYNC_FILE);
                        
                        // a missing sync folder also requires a full resync
                        if (!needToFullyResync) {
                            try {
                                needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX);
                            } catch (Exception e) {
                                System.err.println("Unable to check existence of "+SYNC_FILE_TXN_PATH_PREFIX+" sync folder: "+e+"; perhaps we're offline?");
                            }
                            // check that the sync folder still contains a trunk file
                            if (!needToFullyResync) {
                                setStatus(new SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null, 0, 0));
                                List<String> incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);

                                boolean haveTrunkFile = false;
                                for (String filename : incomingTxnFiles) {
                                    if (!strictTxnFileFilter.accepts(filename))
                                        continue;

                                    String localPath = Syncer.INCOMING_PATH+"/"+filename;
                                    String remotePath = Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/"+filename;

                                    TxnFileInfo txnFileInfo = new TxnFileInfo(filename, localPath, remotePath);
                                    if (txnFileInfo.isTrunkFile()) {
                                        haveTrunkFile = true;
                                        continue;
                                    }
                                }
                                // if the trunk file has somehow disappeared, start over fresh
                                if (!haveTrunkFile)
                                    needToFullyResync = true;
                            }
                        }

                        if (needToFullyResync) {
                            // ensure we update the info file on the remote in case we're using doc syncing
                            shouldPushInfo = true;

                            setStatus(new SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0));
                            // The local trunk is rebuilt first, and its .mdtxn files in the in/out
                            // folders are deleted, so the upload below carries the whole current
                            // state.
                            saveNewTrunkFile(true);


                            // the old sync files are obsoleted by the new trunk file
                            List<String> oldSyncLogs = syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX) ? syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX) : new ArrayList<String>();

                            String txnFileName = "trunk-"+trunkFileSuffixDateFormat.format(new Date())+"."+Syncer.OUTGOING_TXN_FILE_EXTENSION;
                            String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX+"/" + txnFileName;
                            System.err.println("uploading new trunk file "+outgoingTxnFile+" to syncFolder");
                            InputStream in = storage.openFileForReading(Syncer.TRUNK_FILE_NAME);

                            // note that we treat this trunk file as processed, or we might retrieve it later on
                            processedTxnFiles.put(txnFileName, System.currentTimeMillis());

                            int filesToReset = oldSyncLogs.size() + 1;
                            int filesReset = 0;
                            try {
                                setStatus(new SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset, filesToReset));
                                syncFolder.writeFile(outgoingTxnFile, in);
                            } finally {
                                in.close();
                                ++filesReset;
                            }

                            for (String oldFile : oldSyncLogs) {
                                setStatus(new SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file "+SYNC_FILE_TXN_PATH_PREFIX+"/" + oldFile, filesReset, filesToReset));
                                // only delete files that look like txn files
                                if (strictTxnFileFilter.accepts(oldFile)) {
                                    if (DEBUG) System.err.println("deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX+"/" + oldFile);
                                    syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX+"/" + oldFile);
                                }
                                ++filesReset;
                            }
                            if (oldSyncLogs.size() > 0) {
                                System.err.println("finished deleting "+oldSyncLogs.size()+" stale sync log files");
                            }

                            // The marker is removed only after the upload and deletions succeed.
                            // Any exception leaves it, so the next pass retries the whole resync.
                            storage.delete(FORCE_PUSH_RESYNC_FILE);
                        }
                    } else {
                        resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE);
                        if (resetLocalData) {
                            setStatus(new SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0));

                            // The open outgoing stream is closed before its folder is deleted
                            // below. Unsynced local changes in that folder are thrown away on
                            // purpose.
                            syncTxnLogToStorage();
                            // remove all local sync files; they'll be pulled again from the sync folder
                            if (storage.exists(TRUNK_FILE_NAME)) {
                                storage.delete(TRUNK_FILE_NAME);
                            }
                            if (storage.exists(INCOMING_PATH)) {
                                storage.delete(INCOMING_PATH);
                            }
                            if (storage.exists(OUTGOING_PATH)) {
                                storage.delete(OUTGOING_PATH);
                            }

                            doc.resetLocalData();

                            // forget about any files we've already processed, we'll end up reading them again anyway and
                            // we'll get back to where we are.
                            processedTxnFiles.clear();

                            doc.notifyDataReplaced();
                        }
                    }

                    // respect a stop request made while the above ran
                    if (!keepSyncing) {
                        continue;
                    }

                    boolean haveLocalChanges = pushOutgoingTxns();
                    if (!keepSyncing) {
                        continue;
                    }

                    // Pushed or pulled changes cause the trunk to be rewritten, before the local
                    // txn history that holds them is deleted below.
                    haveLocalChanges |= pullIncomingTxns();

                    // if we haven't pushed or applied any updates, no point re-generating the trunk file
                    if (haveLocalChanges) {
                        saveNewTrunkFile(false);
                    }

                    SyncDelegate callback = syncCallback;
                    // the pulled changes are saved, so the local txn history can be removed
                    if (callback != null && !callback.shouldKeepTxnFiles()) {
                        setStatus(new SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0));
                        deleteLocalHistory();
                    }

                    if (shouldPushInfo) {
                        pushUpdatedInfo();
                    }
                    if (callback == null || callback.shouldSyncAttachments()) {
                        syncAttachments();
                    }
                    isSyncing = false;
                    doc.syncingFinished(true, null);

                    // wait until later to clear force resync flag, in case there's an error
                    // above; we'll try again later
                    if (resetLocalData) {
                        storage.delete(FORCE_PULL_RESYNC_FILE);
                    }

                    // remove any left over files from the older v2 sync format
                    if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                        syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX);
                    }
                } catch (Exception e) {
                    System.err.println("Syncing error; full sync likely not performed: "+e);
                    isSyncing = false;
                    if (DEBUG)
                        e.printStackTrace(System.err);
                    doc.syncingFinished(false, e.getLocalizedMessage());
                } finally {
                    // a pass cut short by a stop request has ended too
                    if (isSyncing) {
                        isSyncing = false;
                        doc.syncingFinished(false, null);
                    }
                    if (trunkDataReset) {
                        doc.notifyDataReplaced();
                    } else {
                        doc.notifyDataUpdated();
                    }
                }

                // do post-sync stuff
                try {
                    if (syncCallback != null)
                        syncCallback.performPostSyncProcessing(storage, syncFolder);
                } catch (Throwable e) {
                    System.err.println("Error syncing legacy mobile data: "+e);
                    if (DEBUG)
                        e.printStackTrace(System.err);
                }

                // and sleep some more
                if (keepSyncing) {
                    try {
                        // The 30 s wait is on the thread object. interruptSyncThread, stopSyncing
                        // and goneAway notify it to start the next pass or exit early.
                        synchronized (syncThread) {
                            syncThread.wait(30 * 1000);
                        }
                    } catch (InterruptedException e) {
                        if (!keepSyncing && DEBUG) {
                            System.err.println("interrupted while sleeping after syncing");
                            e.printStackTrace();
                        }
                    }
                }
            }
            setStatus(new SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0));
        }
    }

    private interface FilenameFilter {
        boolean accepts(String filename);
    }

    private class TxnFileInfo {
        String filename;
        String localPath;
        String remotePath;
        TxnFileInfo(String filename, String localPath, String remotePath) {
            this.filename = filename;
            this.localPath = localPath;
            this.remotePath = remotePath;
        }
        public boolean isTrunkFile() {
            // Case-sensitive. Trunk files must be named "trunk-...".
            return filename.startsWith("trunk-");
        }
        @Override
        public String toString() { return filename; }
    }

    /**
     * Downloads and applies every .mdtxn file in v3 not yet recorded in processedTxnFiles. Returns
     * true when anything was applied, so the caller rewrites the trunk. Returns false on any
     * error.
     */
    private boolean pullIncomingTxns() {
        setStatus(new SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0));
        SyncStorage storage = doc.getLocalStorage();

        ArrayList<TxnFileInfo> txnFiles = new ArrayList<TxnFileInfo>();
        boolean appliedChanges;
        try {
            boolean needsCleanup = false;
            List<String> incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
            for (String filename : incomingTxnFiles) {
                if (!strictTxnFileFilter.accepts(filename))
                    continue;

                String localPath = Syncer.INCOMING_PATH+"/"+filename;
                String remotePath = Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/"+filename;
                txnFiles.add(new TxnFileInfo(filename, localPath, remotePath));
            }

            List<TxnFileInfo> newTrunkFiles = new ArrayList<TxnFileInfo>();
            for (TxnFileInfo txnFile : txnFiles) {
                if (!txnFile.isTrunkFile())
                    continue;
                if (processedTxnFiles.containsKey(txnFile.filename))
                    continue;
                newTrunkFiles.add(txnFile);
            }
            if (newTrunkFiles.size() > 0) {
                List<String> allKnownTrunkFiles = new ArrayList<String>();
                for (TxnFileInfo txnFileInfo : newTrunkFiles) {
                    allKnownTrunkFiles.add(txnFileInfo.filename);
                }
                for (String processedFilename : processedTxnFiles.getKeyArray()) {
                    if (processedFilename.startsWith("trunk-"))
                        allKnownTrunkFiles.add(processedFilename);
                }
                // Trunk names are "trunk-" plus yyyyMMddHHmm, a fixed-width,
                // most-significant-first stamp, so string order is time order (to the minute).
                // Already-processed trunk names are included. If the newest one is an old trunk,
                // every new trunk is marked processed and dropped, which can leave newTrunkFiles
                // empty.
                Collections.sort(allKnownTrunkFiles);
                // there will be at least one
                String mostRecentTrunkFileName = allKnownTrunkFiles.get(allKnownTrunkFiles.size()-1);

                System.err.println("tiksync: found new trunk file: "+mostRecentTrunkFileName+" out of all known trunk files: "+newTrunkFiles);

                // remove any older trunk files from the list
                if (mostRecentTrunkFileName != null) {
                    for (int i=newTrunkFiles.size()-1; i >= 0; --i) {
                        TxnFileInfo txnFileInfo = newTrunkFiles.get(i);
                        if (!txnFileInfo.filename.equals(mostRecentTrunkFileName)) {
                            System.err.println("tiksync: ignoring trunk file '"+txnFileInfo.filename+" because it's obsoleted by "+mostRecentTrunkFileName);
                            // Obsoleted trunks are marked processed so later passes don't consider
                            // them again.
                            processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                            txnFiles.remove(txnFileInfo);
                            newTrunkFiles.remove(i);
                        }
                    }
                }
            }

            // Only a non-master throws away its local data for a new trunk. On the master, a new
            // trunk file is simply applied like any other file.
            boolean resetDataFromNewTrunk = !doc.isSyncMaster() && newTrunkFiles.size() > 0;
            if (resetDataFromNewTrunk) {
                needsCleanup = true;

                // queue up the trunk file first, anything else is applied on top of it
                TxnFileInfo trunkFile = newTrunkFiles.get(0);
                txnFiles.remove(trunkFile);
                txnFiles.add(0, trunkFile);

                // the non-trunk files need to be applied again after the reset
                for (TxnFileInfo txnFileInfo : txnFiles) {
                    // Clearing these entries makes every non-trunk file in v3 be downloaded and
                    // applied again on top of the fresh trunk.
                    if (!txnFileInfo.isTrunkFile())
                        processedTxnFiles.remove(txnFileInfo.filename);
                }

                doc.resetLocalData();
            }

            synchronized (doc.getSyncLockObject()) {
                long startTime = System.currentTimeMillis();

                int filesProcessed = 0;
                int filesChecked = 0;
                // Each file is downloaded into the incoming folder, applied, then marked
                // processed. If the download or apply throws, the outer catch returns false, and
                // the file stays unmarked so the next pass retries it.
                for (TxnFileInfo txnFileInfo : txnFiles) {
                    // Progress shows the index before this file, so the first file reports 0 of n.
                    setStatus(new SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, filesChecked, txnFiles.size()));
                    ++filesChecked;
                    // don't reload txn files we've processed
                    if (processedTxnFiles.containsKey(txnFileInfo.filename))
                        continue;
                    ++filesProcessed;

                    if (DEBUG)
                        System.err.println("tiksync: retrieving and re-encrypting txn file: " + txnFileInfo);
                    InputStream in = syncFolder.readFile(txnFileInfo.remotePath);
                    try {
                        // stream to local file system, and re-encrypt in the process
                        storage.writeFile(txnFileInfo.localPath, in);
                    } finally {
                        in.close();
                    }
                    if (applyTxnsFromStream(txnFileInfo.localPath, false))
                        needsCleanup = true;
                    needsCleanup = true;
                    processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                }
                if (DEBUG && filesProcessed > 0) {
                    System.err.println("SYNC: applied "+filesProcessed+" new txn files (of " + txnFiles.size() + " total) in " + (System.currentTimeMillis()-startTime) + " ms");
                }
                // Any file processed in the loop, or a trunk reset, makes this true, whatever
                // applyTxnsFromStream returned.
                appliedChanges = needsCleanup;
            }
        } catch (Exception e) {
            System.err.println("error retrieving txn files: " + e);
            e.printStackTrace(System.err);
            return false;
        } finally {
            try {
                // didApplyUpdates runs even when listing or downloading fails, to pair with the
                // willApplyUpdates calls made while applying.
                doc.didApplyUpdates();
            } catch (Throwable t) {
                System.err.println("error doing post-update processing: " + t);
                t.printStackTrace(System.err);
            }
        }
        return appliedChanges;
    }

    /**
     * Returns a reference to the current outgoing txn file, and creates one if there isn't one.
     * syncTxnLogToStorage needs to be called to close the file.
     */
    private OutputStream getOutgoingTxnFile() throws Exception {
        // A new file is named from the GMT time to the millisecond, with "-1", "-2" and so on
        // added if the name is taken. For example "<stamp>.txn-tmp", then "<stamp>-1.txn-tmp". The
        // stream stays open across calls until syncTxnLogToStorage closes it.
        synchronized (pushLock) {
            if (outgoingTxnFile == null) {
                int counter = 0;
                String newFilePath;
                String dateTimeStr = logFileDateFormat.format(new Date());
                do {
                    String counterStr = counter > 0 ? "-"+counter : "";
                    newFilePath = Syncer.OUTGOING_PATH + "/" + (dateTimeStr + counterStr + "."+TEMPORARY_TXN_FILE_EXTENSION);
                    ++counter;
                } while (storage.exists(newFilePath));
                outgoingTxnFile = storage.openFileForWriting(newFilePath);
                outgoingTxnFilePath = newFilePath;
            }
            return outgoingTxnFile;
        }
    }

    /**
     * Reads a snapshot stream of transactions, ie a trunk file or a single txn file,
     * and applies the txns against the local db.
     * @return true if any applied txn reported a change that requires cleanup
     */
    public boolean applyTxnsFromStream(String filename, boolean allNewTxns) throws Exception {
        final long startTime = System.currentTimeMillis();
        boolean needsCleanup = false;
        SyncRecord txn = new SyncRecord();
        int txns = 0;
        long firstTS = 0;
        long lastTS = 0;
        long maxTS = 0;
        long minTS = 0;
        doc.willApplyUpdates();
        try {
            // Errors from applyTxn are logged per record and skipped. Read or decrypt errors
            // propagate and end the file, leaving earlier records applied.
            InputStream in = storage.openFileForReading(filename);
            try {
                while (txn.readSet(in)) {
                    if (DEBUG) {
                        txn.put(SYNCER_ORIG_FILE_KEY, filename);
                        lastTS = txn.getLong("ts", 0);
                        if (txns == 0) {
                            firstTS = lastTS;
                            maxTS = lastTS;
                            minTS = lastTS;
                        } else {
                            maxTS = Math.max(lastTS, maxTS);
                            minTS = Math.min(lastTS, minTS);
                        }
                    }
                    try {
                        if (applyTxn(txn, allNewTxns, startTime))
                            needsCleanup = true;
                    } catch (Exception e) {
                        System.err.println("warning: encountered error applying transaction: " + txn);
                        e.printStackTrace();
                    }
                    txns++;
                    txn = new SyncRecord();
                }
            } finally {
                in.close();
            }
        } finally {
            if (DEBUG) {
                System.err.println("DATA: read " + txns + " entries; mintime="+new Date(minTS)+" maxtime="+new Date(maxTS));
            }
        }

        // The timestamp flag is false, and minTS is only tracked when DEBUG is on, so setModified
        // runs only if both are switched on.
        if (minTS != 0 && FIX_FILE_TIMESTAMPS) {
            storage.setModified(filename, minTS);
        }

        return needsCleanup;
    }

    /**
     * When a new transaction is added, the data is immediately and synchronously written to a file in
     * Syncer.OUTGOING_PATH, but it isn't distributed to syncFolder right away.  This ensures that transactions
     * don't need to be queued up in memory and lost on crash or shutdown -- changes will be re-applied on
     * the next startup.
     * 
     * @returns true if it closed the outgoing txn file (and this needs to be pushed), and false if there was
     *   no current outgoing file which could be written to
     * @throws IOException if there is an error closing the file (likely there's an error already with the
     *   stream it's writing to, so the data might have been written to disk when the other error occurred.
     */
    public boolean syncTxnLogToStorage() throws IOException {
        synchronized (pushLock) {
            if (outgoingTxnFile == null)
                return false;

            outgoingTxnFile.close();

            if (outgoingTxnFilePath != null && outgoingTxnFilePath.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                // rename tmp files to the txn file extension to indicate that they've been fully flushed to disk
                // and are ready to be uploaded
                String finalTxnFilePath = outgoingTxnFilePath.substring(0, outgoingTxnFilePath.length()-TEMPORARY_TXN_FILE_EXTENSION.length()) + TXN_FILE_EXTENSION;
                if (!finalTxnFilePath.equals(outgoingTxnFilePath)) {
                    storage.moveFile(outgoingTxnFilePath, finalTxnFilePath);
                }
            }
            outgoingTxnFile = null;
            outgoingTxnFilePath = null;
            return true;
        }
    }

    private void pushUpdatedInfo() throws Exception {
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, new ByteArrayInputStream(doc.getPublicSyncInfo().writeToBytes()));

        SyncRecord encryptionTestInfo = new SyncRecord();
        // Only the key test is written encrypted, under a random label. The info file above is
        // written unencrypted.
        encryptionTestInfo.setLabel(StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, ""));
        encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE);
        syncFolder.writeFile(SYNC_KEY_TEST_FILE, new ByteArrayInputStream(encryptionTestInfo.writeToBytes()));

        // write the marker file to local storage; only do this after things successfully upload
        storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
    }

    private void syncAttachments() {
        final SyncStorage localStorage = doc.getLocalStorage();
        final SyncFolder remoteStorage = syncFolder;

        List<String> localAttachments = new ArrayList<String>();
        List<String> remoteAttachments = new ArrayList<String>();
        try {
            if (localStorage.exists(Syncer.ATTACHMENTS_FOLDER))
                walkStorage(localStorage, Syncer.ATTACHMENTS_FOLDER, "", true, false, localAttachments);
        } catch (Exception e) {
            System.err.println("Syncing: error scanning local attachments: "+e);
            if (DEBUG) e.printStackTrace();
            return;
        }
        try {
            if (remoteStorage.exists(SYNC_FILE_TXN_PATH_PREFIX+"/"+Syncer.ATTACHMENTS_FOLDER))
                walkStorage(remoteStorage, SYNC_FILE_TXN_PATH_PREFIX+"/"+Syncer.ATTACHMENTS_FOLDER, "", true, false, remoteAttachments);
        } catch (Exception e) {
            System.err.println("Syncing: error scanning remote attachments: "+e);
            if (DEBUG) e.printStackTrace();
            return;
        }

        // get attachments from remote if needed
        boolean downloadAttachments = doc.getShouldDownloadAllAttachments();
        // Files are matched by path only. One present on both sides is never copied again, even if
        // its contents differ.
        if (downloadAttachments) {
            for (String remotePath : remoteAttachments) {
                if (localAttachments.contains(remotePath))
                    continue;
                if (remotePath.toLowerCase().endsWith(".ds_store"))
                    continue;
                try (InputStream in = remoteStorage.readFile(SYNC_FILE_TXN_PATH_PREFIX+"/"+Syncer.ATTACHMENTS_FOLDER+"/" + remotePath)) {
                    // copy it locally
                    localStorage.writeFile(Syncer.ATTACHMENTS_FOLDER+"/"+remotePath, in);
                } catch (Exception e) {
                    System.err.println("Warning: error trying to retrieve attachment file: "+Syncer.ATTACHMENTS_FOLDER+"/" + remotePath+": "+e);
                }
            }
        }

        // push up local attachments that are missing remotely, whether or not downloading is enabled
        for (String localPath : localAttachments) {
            if (remoteAttachments.contains(localPath))
                continue;
            try (InputStream in = localStorage.readFile(Syncer.ATTACHMENTS_FOLDER+"/"+localPath)) {
                // copy it to the sync folder
                remoteStorage.writeFile(SYNC_FILE_TXN_PATH_PREFIX+"/"+Syncer.ATTACHMENTS_FOLDER+"/" + localPath, in);
            } catch (Exception e) {
                System.err.println("Warning: error trying to push attachment file: "+Syncer.ATTACHMENTS_FOLDER+"/" + localPath+": "+e);
            }
        }
    }

    /**
     * Paths are relative to basePath. Files directly in basePath come out with a leading '/',
     * because subfolder is empty (for example "/a.pdf"). Files in subfolder "x" come out as
     * "x/a.pdf". Local and remote lists use the same form, so contains() comparisons line up.
     */
    private void walkStorage(SyncFolder storage, String basePath, String subfolder, boolean includeFiles, boolean includeFolders, List<String> allPaths) {
        // add a separating slash if needed
        if (basePath.length() > 0 && !basePath.endsWith("/") && subfolder.length() > 0)
            basePath += "/";
        String folderToWalk = basePath + subfolder;

        // process files in subfolder
        if (includeFiles) {
            try {
                if (storage.exists(folderToWalk)) {
                    for (String filename : storage.listFiles(folderToWalk)) {
                        allPaths.add(subfolder+"/"+filename);
                    }
                }
            } catch (Exception e) {
                System.err.println("Error when scanning for attachment files under folder '"+folderToWalk+"': "+e);
            }
        }

        try {
            // recurse through subfolders
            for (String dirname : storage.listSubfolders(basePath + subfolder)) {
                String dirpath = subfolder + (subfolder.length() > 0 ? "/" : "") +dirname;
                if (includeFolders)
                    allPaths.add(dirpath);

                walkStorage(storage, basePath, dirpath, includeFiles, includeFolders, allPaths);
            }
        } catch (Exception e) {
            System.err.println("Error when scanning for attachment subfolders: "+e);
        }
    }

    /**
     * @return true if it has txns to upload and uploads them successfully. false otherwise.
     * @throws Exception 
     */
    private boolean pushOutgoingTxns() throws Exception {
        SyncFolder syncFolder = this.syncFolder;
        if (syncFolder == null)
            return false;

        // make sure no one's adding anything while we move files around
        synchronized (pushLock) {
            long totalBytesToUpload = 0;
            boolean hasOutgoingBuffer = false;
            ArrayList<String> filesToUpload = new ArrayList<String>();

            // first flush anything that hasn't been saved to disk yet
            syncTxnLogToStorage();

            for (String outFilePath : storage.listFiles(Syncer.OUTGOING_PATH)) {
                // Only ".txn" files are taken, so a file still open as ".txn-tmp" is never
                // uploaded half-written.
                if (!outFilePath.endsWith("."+TXN_FILE_EXTENSION))
                    continue;
                filesToUpload.add(OUTGOING_PATH + "/" + outFilePath);
            }

            setStatus(new SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 0));

            if (filesToUpload.size() > 0) {
                hasOutgoingBuffer = true;
                OutputStream out = storage.openFileForWriting(Syncer.UPLOAD_BUFFER_FILE_NAME);
                try {
                    for (String txnFileName : filesToUpload) {
                        if (DEBUG)
                            System.err.println("adding local txn file to upload buffer: " + txnFileName);

                        InputStream in = null;
                        try {
                            in = storage.openFileForReading(txnFileName);
                            totalBytesToUpload += IOUtils.copyStream(in, out);
                        } catch (Throwable t) {
                            // A file that fails to decrypt is left out of the buffer. It stays in
                            // filesToUpload, so it is deleted along with the rest once the upload
                            // succeeds. Any other error aborts the whole push before anything is
                            // uploaded.
                            if (isBadPaddingError(t)) {
                                System.err.println("warning: txn file '"+txnFileName+"' may have been corrupted. Skipping the remainder, but it may be best to delete it.");
                                t.printStackTrace();
                                continue;
                            } else {
                                throw t;
                            }
                        } finally {
                            // separate each txn file with a new line, even if it's empty
                            out.write('\n');
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            }

            if (!hasOutgoingBuffer) {
                return false;
            }
            
            if (DEBUG) System.err.println("there are txns to buffer in the outgoing file (numbytes:" + totalBytesToUpload + ")");
            
            boolean result = true;
            try {
                String txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + "." + OUTGOING_TXN_FILE_EXTENSION;
                String outgoingTxnFile = Syncer.SYNC_FILE_TXN_PATH_PREFIX+"/" + txnFileName;
                if (DEBUG)
                    System.err.println("uploading buffer file to syncFolder");

                setStatus(new SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1));
                InputStream in = storage.openFileForReading(Syncer.UPLOAD_BUFFER_FILE_NAME);
                try {
                    syncFolder.writeFile(outgoingTxnFile, in);
                } finally {
                    in.close();
                }

                // the uploaded file is already applied locally, so don't pull it back in
                processedTxnFiles.put(txnFileName, System.currentTimeMillis());

                // keep the uploaded buffer in our incoming folder
                storage.moveFile(Syncer.UPLOAD_BUFFER_FILE_NAME, Syncer.INCOMING_PATH + "/" + txnFileName);

                // the upload succeeded, so the uploaded outgoing txn files can be deleted
                for (String txnFileToDelete : filesToUpload) {
                    // Deleting only after a successful upload means a failed upload loses nothing.
                    // The same records are sent again next time.
                    storage.delete(txnFileToDelete);
                }

                setStatus(new SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1, 1));
            } catch (Exception e) {
                result = false;
                System.err.println("Error uploading outgoing transactions: " + e);
                e.printStackTrace(System.err);
            }

            return result;
        }
    }

    /**
     * Stops syncing and wakes up the sync thread so that it can exit.
     */
    public synchronized void goneAway() {
        if (!this.keepSyncing) 
            return;

        this.keepSyncing = false;
        SyncThread thread = syncThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    /**
     * Adds a new transaction to the log, and applies the transformation locally.
     * 
     * The transaction is appended to the outgoing transaction log; it isn't synced
     * immediately.
     * @throws Exception if an error occurred writing the new transaction to the local transaction log.
     */
    public void addTxn(SyncRecord txn) throws Exception {
        long timestamp = System.currentTimeMillis();
        // Any "ts" already on the record is replaced by the current time.
        txn.put("ts", timestamp);

        synchronized (pushLock) {
            String txnString = txn.writeToString();
            byte[] buf = txnString.getBytes(StandardCharsets.UTF_8);
            // The record is written and flushed under pushLock before it is applied, so a change
            // visible in memory is already in the local log.
            OutputStream out = getOutgoingTxnFile();
            if (DEBUG)
                System.err.println("logging txn; file: " + outgoingTxnFilePath);
            out.write(buf);
            out.flush();
            pushLock.notifyAll();
        }        

        applyTxn(txn, false, timestamp);
    }

    /**
     * Adds new transactions to the log, and applies the transformations locally.
     * 
     * The transactions are appended to the outgoing transaction log; they aren't synced
     * immediately.
     * @throws Exception if an error occurred writing the new transactions to the local transaction log.
     */
    public void addTxns(List<SyncRecord> txns) throws Exception {
        long now = System.currentTimeMillis();

        synchronized (pushLock) {
            OutputStream out = getOutgoingTxnFile();

            for (SyncRecord txn : txns) {
                long lastModTime = txn.getLong("ts", 0);
                // Each record gets the current time, unless its own "ts" is ahead of the clock. In
                // that case it gets that value plus one. Example: ts=5000 with a clock of 4000 is
                // stamped 5001, so it still beats the value it carries.
                long txnTimestamp = System.currentTimeMillis();
                if (lastModTime > txnTimestamp) {
                    txnTimestamp = lastModTime+1;
                }
                txn.put("ts", txnTimestamp);
                // Records are applied before being written, and the batch is not flushed here. The
                // data reaches disk when the stream is closed by syncTxnLogToStorage.
                applyTxn(txn, false, now);

                String txnString = txn.writeToString();
                out.write(txnString.getBytes(StandardCharsets.UTF_8));
            }
            pushLock.notifyAll();
        }
    }
    
    /**
     * Applies a single txn to the document.
     * @param allNewTxn - if true, then we treat all items as new (ie when loading the trunk file)
     */
    boolean applyTxn(SyncRecord txnDict, boolean allNewTxn, long defaultTimestamp) {
        // both reloading from file and inline syncing can trigger these, prevent
        // race conditions on both of them
        synchronized (docLock) {
            String itemID = txnDict.get("id");
            if (itemID == null)
                return false;
            boolean special = false;
        
            // With allNewTxn (trunk load) no lookup is done, so every record goes to
            // handleNewItem. A trunk holding the same id twice creates it twice.
            SyncableItem item = allNewTxn ? null : doc.itemForID(itemID);
            if (special) {
                System.err.println("handling special txn: " + txnDict.toMultilineHumanReadableString());
                System.err.println("existing value: null");
            }
            // if not found by id, fall back on looking the item up by its sync guid
            if (!allNewTxn && item == null) {
                item = doc.itemForID(txnDict.get("netsync.guid"));
            }
            String txnType = txnDict.getLabel();

            Long deletedTime = deletedItems.get(itemID);
            // The deletion time stops a late, older "mod" from bringing back a deleted item.
            // Example: an item is deleted at ts=2000 and then a mod with ts=1500 arrives. The item
            // lookup gives null, existing becomes 2000, and the mod is dropped. deletedItems is
            // held only in memory by this class, so this guard starts empty after a restart.
            long existingTimestamp = Math.max(item == null ? 0 : item.getSyncTimestamp(), deletedTime == null ? 0 : deletedTime.longValue());
    
            // timestamps in the future are replaced with the default timestamp
            long newTimestamp = txnDict.getLong("ts", defaultTimestamp);

            long now = System.currentTimeMillis();
            // A stored timestamp ahead of the clock is pulled back to defaultTimestamp, so one bad
            // clock can't block every later update to the item.
            if (existingTimestamp > now) {
                existingTimestamp = defaultTimestamp;
            }
            // Any future "ts" is compared as defaultTimestamp. The record's own "ts" is rewritten
            // only when it is more than a day ahead. Example: with now=N, ts=N+3,600,000 (1 h
            // ahead) is compared as defaultTimestamp but keeps its stored value. ts=N+90,000,000
            // is beyond N+86,400,000, so it is also rewritten in the record.
            if (newTimestamp > now) {
                long futureThresholdDate = now + 86400000; // full day from now
                if (newTimestamp > futureThresholdDate) {
                    // only log the warning if it's outside the threshold
                    System.err.println("warning: item timestamp (" + new Date(newTimestamp) + ") is in the future (now=" + new Date(now) + ") sync file date="+new Date(defaultTimestamp));

                    txnDict.put("ts", defaultTimestamp);
                }
                newTimestamp = defaultTimestamp;
            }
    
            if (newTimestamp < existingTimestamp) {
                if (DEBUG)
                    System.err.println("NOT updating (obsoleted): " + txnType + " (id=" + itemID + ") from "
                        + new Date(newTimestamp) + " because it's older than " + new Date(existingTimestamp));
                return true;
            }
            if (special)
                System.err.println("SPECIAL: applying " + txnType + " with date: "+new Date(newTimestamp)+" (previous update: "+new Date(existingTimestamp)+")");

            // "del" matches in any case, but the "del." prefix is case-sensitive. So "DEL" and
            // "del.x" are deletions, while "DEL.x" is not.
            if (txnType.equalsIgnoreCase(TXN_TYPE_DEL) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
                if (DEBUG && doc.getIsFinishedInitialLoad())
                    System.err.println("removing: " + itemID);
                
                doc.handleItemRemoved(itemID);
                deletedItems.put(itemID, newTimestamp);
    
                // allSyncableItems is kept in step with every delete, update and create done here.
                doc.allSyncableItems.remove(itemID);
                return true;
            }
    
            if (item != null) {
                doc.handleItemUpdated(item, txnDict);
                doc.allSyncableItems.put(itemID, item);
                return true;
            }

            SyncableItem newItem = doc.handleNewItem(txnDict);
    
            if (newItem != null) {
                doc.allSyncableItems.put(itemID, newItem);
            }
    
            return false;
        }
    }
}
