package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.FileStorage;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.tiksync.SyncDelegate;
import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncStatus;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.Syncer;

import java.io.File;

/**
 * An open account book and its syncing. The book syncs through a shared folder when its local
 * settings name one (AccountBook.SYNC_FOLDER_KEY); AccountBook.SYNC_MASTER_KEY says whether this
 * copy is the master. Each sync status is reported on standard error.
 */
public class AccountBookWrapper
  implements SyncDelegate
{

  private final File folder;
  private final AccountBook book;

  private AccountBookWrapper(File folder, AccountBook book)
  {
    this.folder = folder;
    this.book = book;
  }

  /**
   * Opens the book in the folder, making a new book there when there is none.
   */
  public static AccountBookWrapper openWrapper(File folder)
    throws Exception
  {
    return new AccountBookWrapper(folder, AccountBook.openBook(folder));
  }

  public AccountBook getBook()
  {
    return book;
  }

  public boolean isSyncingEnabled()
  {
    return book.getLocalStorage().containsKey(AccountBook.SYNC_FOLDER_KEY);
  }

  public boolean isMasterSyncNode()
  {
    return book.getLocalStorage().getBoolean(AccountBook.SYNC_MASTER_KEY, true);
  }

  /**
   * Syncs the book through its sync folder in the background. A secondary copy that never synced
   * first replaces its own data with the folder's, and this call waits for that.
   */
  public void startSyncing()
  {
    try {
      Syncer syncer = book.getSyncer();
      LocalStorage storage = book.getLocalStorage();
      syncer.setSyncFolder(new FileStorage(new File(storage.getStr(AccountBook.SYNC_FOLDER_KEY, null))));
      syncer.setCallback(this);
      if(!isMasterSyncNode() && !storage.exists(Syncer.DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)) {
        syncer.initializeAsNewSecondary();
        syncer.resetSyncingAndWaitForRemoteData();
      } else {
        syncer.runInBackground();
      }
    } catch (Exception e) {
      System.err.println("Unable to start syncing "+folder+": "+e);
    }
  }

  /**
   * Pushes the changes not yet synced and stops the sync thread.
   */
  public void stopSyncing()
  {
    book.getSyncer().stopSyncing();
  }

  public void performPreSyncProcessing(SyncStorage store, SyncFolder syncData)
  {
  }

  public void performPostSyncProcessing(SyncStorage store, SyncFolder syncData)
  {
  }

  public boolean shouldSyncAttachments()
  {
    return true;
  }

  public boolean shouldKeepTxnFiles()
  {
    return false;
  }

  public void syncStatusChanged(SyncStatus status)
  {
    System.err.println("Sync status of "+folder+": "+status);
  }

}
