package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.tiksync.SyncableDoc;
import com.zaltaria.tiksync.SyncableItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An account book: the items stored in a book folder, kept in step by its Syncer. The folder's
 * FileStorage holds the change logs, the trunk file and the book's local settings.
 */
public class AccountBook extends SyncableDoc {
  /** Local setting: the path of the shared folder the book syncs through; none means no syncing. */
  public static final String SYNC_FOLDER_KEY = "sync.folder";
  /** Local setting: whether this copy is the sync master (default true). */
  public static final String SYNC_MASTER_KEY = "sync.master";
  /** Local setting: whether attachments are downloaded from the sync folder (default true). */
  public static final String SYNC_ATTACHMENTS_KEY = "sync.download_attachments";

  /** The class of each stored type; any other type is kept as a plain PelnoviaSyncableItem. */
  private static final Map<String, Function<AccountBook, PelnoviaSyncableItem>> ITEM_TYPES =
      new HashMap<String, Function<AccountBook, PelnoviaSyncableItem>>();

  private final FileStorage storage;
  private final Syncer syncer;

  AccountBook(FileStorage storage) {
    this.storage = storage;
    storage.book = this;
    this.syncer = new Syncer(this);
  }

  /**
   * Opens the book in the given folder, creating the folder and a new book where there is none.
   */
  public static AccountBook openBook(File folder) throws Exception {
    folder.mkdirs();
    AccountBook book = new AccountBook(new FileStorage(folder));
    book.syncer.doInitialLoad();
    return book;
  }

  public Syncer getSyncer() {
    return syncer;
  }

  @Override
  public LocalStorage getLocalStorage() {
    return storage;
  }

  /**
   * Writes a fresh trunk file, closing the open change log, and the local settings.
   */
  public void save() {
    try {
      syncer.saveNewTrunkFile(false);
    } catch (Exception e) {
      System.err.println("Error saving book in " + storage.getRoot() + ": " + e);
    }
    storage.save();
  }

  PelnoviaSyncableItem makeItem(String type) {
    Function<AccountBook, PelnoviaSyncableItem> maker = ITEM_TYPES.get(type);
    return maker == null ? new PelnoviaSyncableItem(this) : maker.apply(this);
  }

  void registerItem(PelnoviaSyncableItem item) {
    registerItem(item.getUUID(), item);
    itemAdded(item);
  }

  public PelnoviaSyncableItem getItemForID(String itemID) {
    return (PelnoviaSyncableItem)itemForID(itemID);
  }

  public List<SyncableItem> getItemsWithType(String type) {
    List<SyncableItem> items = new ArrayList<SyncableItem>();
    for (SyncableItem item : allItems()) {
      if (type.equals(item.getSyncItemType())) {
        items.add(item);
      }
    }
    return items;
  }

  /** Adds a registered item to the book's indexes. */
  private void itemAdded(PelnoviaSyncableItem item) {
  }

  /** Takes a removed item out of the book's indexes. */
  private void itemRemoved(PelnoviaSyncableItem item) {
  }

  @Override
  public SyncableItem handleNewItem(SyncRecord info) {
    String type = info.getLabel().startsWith("mod.")
        ? info.getLabel().substring(4)
        : info.getStr("obj_type", "");
    PelnoviaSyncableItem item = makeItem(type);
    item.itemWasUpdated(info);
    itemAdded(item);
    return item;
  }

  @Override
  public void handleItemUpdated(SyncableItem item, SyncRecord info) {
    PelnoviaSyncableItem bookItem = (PelnoviaSyncableItem)item;
    itemRemoved(bookItem);
    bookItem.itemWasUpdated(info);
    itemAdded(bookItem);
  }

  @Override
  public void handleItemRemoved(String itemID) {
    PelnoviaSyncableItem item = getItemForID(itemID);
    if (item != null) {
      itemRemoved(item);
    }
  }

  @Override
  public void resetLocalData() throws Exception {
    super.resetLocalData();
  }

  @Override
  public SyncRecord getPublicSyncInfo() {
    SyncRecord info = new SyncRecord();
    info.setLabel("syncinfo");
    info.put("sync_format", "v3");
    return info;
  }

  @Override
  public boolean isSyncMaster() {
    return storage.getBoolean(SYNC_MASTER_KEY, true);
  }

  @Override
  public boolean getShouldDownloadAllAttachments() {
    return storage.getBoolean(SYNC_ATTACHMENTS_KEY, true);
  }
}
