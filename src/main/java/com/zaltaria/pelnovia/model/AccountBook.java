package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.tiksync.SyncableDoc;
import com.zaltaria.tiksync.SyncableItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

  static {
    ITEM_TYPES.put(Account.SYNCABLE_TYPE_VALUE, Account::new);
    ITEM_TYPES.put(ParentTxn.SYNCABLE_TYPE_VALUE, ParentTxn::new);
    ITEM_TYPES.put(CurrencyType.SYNCABLE_TYPE_VALUE, CurrencyType::new);
    ITEM_TYPES.put(Reminder.SYNCABLE_TYPE_VALUE, Reminder::new);
    ITEM_TYPES.put(Budget.SYNCABLE_TYPE_VALUE, Budget::new);
    ITEM_TYPES.put(BudgetItem.SYNCABLE_TYPE_VALUE, BudgetItem::new);
    ITEM_TYPES.put(OnlineService.SYNCABLE_TYPE_VALUE, OnlineService::new);
    ITEM_TYPES.put(OnlineTxnList.SYNCABLE_TYPE_VALUE, OnlineTxnList::new);
  }

  private final FileStorage storage;
  private final Syncer syncer;
  private final TransactionSet transactionSet = new TransactionSet();
  private final ReminderSet reminders = new ReminderSet(this);
  private final CurrencyTable currencies = new CurrencyTable(this);
  private Account rootAccount = null;
  /** The accounts below each account, by the parent's id, in type-then-name order. */
  private final Map<String, List<Account>> subAccounts = new HashMap<String, List<Account>>();

  AccountBook(FileStorage storage) {
    this.storage = storage;
    storage.book = this;
    this.syncer = new Syncer(this);
  }

  /**
   * Opens the book in the given folder, creating the folder and a new book where there is none:
   * a new book gets a root account and a base currency (the default locale's, else USD).
   */
  public static AccountBook openBook(File folder) throws Exception {
    folder.mkdirs();
    AccountBook book = new AccountBook(new FileStorage(folder));
    book.syncer.doInitialLoad();
    if (book.getRootAccount() == null) {
      Currency localCurrency;
      try {
        localCurrency = Currency.getInstance(Locale.getDefault());
      } catch (Exception e) {
        localCurrency = Currency.getInstance("USD");
      }
      CurrencyType base = new CurrencyType(book);
      base.setIDString(localCurrency.getCurrencyCode());
      base.setDecimalPlaces(Math.max(0, localCurrency.getDefaultFractionDigits()));
      base.syncItem();
      Account root = Account.makeAccount(book, Account.AccountType.ROOT, null);
      root.setCurrencyType(base);
      root.syncItem();
    }
    return book;
  }

  public Account getRootAccount() {
    return rootAccount;
  }

  public Account getAccountByUUID(String uuid) {
    PelnoviaSyncableItem item = getItemForID(uuid);
    return item instanceof Account ? (Account)item : null;
  }

  synchronized List<Account> getSubAccounts(Account account) {
    return new ArrayList<Account>(subAccounts.getOrDefault(account.getUUID(), new ArrayList<Account>()));
  }

  public TransactionSet getTransactionSet() {
    return transactionSet;
  }

  public ReminderSet getReminders() {
    return reminders;
  }

  public CurrencyTable getCurrencies() {
    return currencies;
  }

  /** The book's online banking data: its online services. */
  public OnlineInfo getOnlineInfo() {
    return new OnlineInfo(this);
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
  private synchronized void itemAdded(PelnoviaSyncableItem item) {
    if (item instanceof Account) {
      Account account = (Account)item;
      if (account.getAccountType() == Account.AccountType.ROOT) {
        rootAccount = account;
      }
      List<Account> siblings = subAccounts.computeIfAbsent(account.getParameter("parentid", ""),
          k -> new ArrayList<Account>());
      siblings.add(account);
      siblings.sort(AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);
    } else if (item instanceof ParentTxn) {
      transactionSet.addTxn((ParentTxn)item);
    }
  }

  /** Takes a removed item out of the book's indexes. */
  private synchronized void itemRemoved(PelnoviaSyncableItem item) {
    if (item instanceof Account) {
      if (item == rootAccount) {
        rootAccount = null;
      }
      for (List<Account> siblings : subAccounts.values()) {
        siblings.remove(item);
      }
    } else if (item instanceof ParentTxn) {
      transactionSet.removeTxn((ParentTxn)item);
    }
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
  public synchronized void resetLocalData() throws Exception {
    super.resetLocalData();
    rootAccount = null;
    subAccounts.clear();
    transactionSet.clear();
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
