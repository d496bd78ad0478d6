package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The base of every object stored in an AccountBook. Its values, parameters included, live in its
 * record, keyed by name; every item has an "id", an "obj_type" and the sync time stamp "ts".
 */
public class PelnoviaSyncableItem implements SyncableItem {
  protected SyncRecord info = new SyncRecord();
  AccountBook book;
  boolean dirty = false;
  private boolean editingMode = false;

  public PelnoviaSyncableItem(AccountBook book) {
    this.book = book;
    info.put("id", UUID.randomUUID().toString());
  }

  public AccountBook getBook() {
    return book;
  }

  public String getUUID() {
    return info.get("id");
  }

  public String getSyncItemType() {
    return info.getStr("obj_type", "");
  }

  @Override
  public long getSyncTimestamp() {
    return info.getLong("ts", 0);
  }

  /**
   * Takes the given record as this item's values; a record without an id keeps the current one.
   */
  protected void itemWasUpdated(SyncRecord newInfo) {
    if (!newInfo.containsKey("id")) {
      newInfo.put("id", getUUID());
    }
    info = newInfo;
    dirty = false;
    itemWasUpdated();
  }

  /** Called after the record has been replaced, so that subclasses can read it. */
  protected void itemWasUpdated() {
  }

  /** Called before the record is written, so that subclasses can store their values in it. */
  protected void itemWillSync() {
  }

  @Override
  public void itemWillSync(SyncRecord out) {
    itemWillSync();
    copyInto(info, out);
    out.put("obj_type", getSyncItemType());
  }

  static void copyInto(SyncRecord from, SyncRecord to) {
    to.setLabel(from.getLabel());
    for (String key : from.keySet()) {
      String value = from.get(key);
      if (value != null) {
        to.put(key, value);
        continue;
      }
      List<SyncRecord> copies = new ArrayList<SyncRecord>();
      for (SyncRecord sub : from.getSublist(key)) {
        SyncRecord copy = new SyncRecord();
        copyInto(sub, copy);
        copies.add(copy);
      }
      to.put(key, copies);
    }
  }

  /**
   * Records the item's current values in the book's change log and applies them to the book's
   * object of this id, registering this object first when the book has none and it is not an
   * editing copy.
   * @return false if the change could not be logged
   */
  public boolean syncItem() {
    try {
      if (!editingMode && book.getItemForID(getUUID()) == null) {
        book.registerItem(this);
      }
      SyncRecord rec = new SyncRecord();
      itemWillSync(rec);
      rec.setLabel("mod." + getSyncItemType());
      book.getSyncer().addTxn(rec);
      dirty = false;
      return true;
    } catch (Exception e) {
      System.err.println("Error syncing item " + getUUID() + ": " + e);
      return false;
    }
  }

  /** Records the deletion of this item in the book's change log and applies it. */
  public void deleteItem() {
    SyncRecord rec = new SyncRecord();
    rec.setLabel(com.zaltaria.tiksync.Syncer.TXN_TYPE_DEL);
    rec.put("id", getUUID());
    try {
      book.getSyncer().addTxn(rec);
    } catch (Exception e) {
      System.err.println("Error deleting item " + getUUID() + ": " + e);
    }
  }

  /** A detached copy of this item, with the same id and values. */
  public PelnoviaSyncableItem duplicate() {
    PelnoviaSyncableItem copy = book.makeItem(getSyncItemType());
    SyncRecord rec = new SyncRecord();
    itemWillSync(rec);
    copy.itemWasUpdated(rec);
    return copy;
  }

  /**
   * Marks this item as an editing copy: syncItem() never registers it in the book, so its
   * changes reach the book only as the values it syncs.
   */
  public void setEditingMode() {
    editingMode = true;
  }

  /** True after a change that has not been synced yet. */
  public boolean isDirty() {
    return dirty;
  }

  public String getParameter(String key, String defaultValue) {
    return info.getStr(key, defaultValue);
  }

  public boolean getBooleanParameter(String key, boolean defaultValue) {
    return info.getBoolean(key, defaultValue);
  }

  public long getLongParameter(String key, long defaultValue) {
    return info.getLong(key, defaultValue);
  }

  public int getIntParameter(String key, int defaultValue) {
    return (int)info.getLong(key, defaultValue);
  }

  /** A null value removes the key. */
  public void setParameter(String key, String value) {
    info.put(key, value);
    dirty = true;
  }

  public void setParameter(String key, boolean value) {
    setParameter(key, value ? "y" : "n");
  }

  public void setParameter(String key, long value) {
    setParameter(key, String.valueOf(value));
  }

  public void removeParameter(String key) {
    info.remove(key);
    dirty = true;
  }

  public Collection<String> getParameterKeys() {
    return new ArrayList<String>(info.keySet());
  }

  /**
   * Stores the account's UUID under the key; a null account removes the key. The book is the one
   * the account belongs to (null: this item's own).
   */
  public void setAccountParameter(AccountBook acctBook, String key, Account account) {
    setParameter(key, account == null ? null : account.getUUID());
  }

  /**
   * The account whose UUID is stored under the key, looked up in the given book (null: this
   * item's own), or the default where there is none.
   */
  public Account getAccountParameter(AccountBook acctBook, String key, Account defaultValue) {
    Account account = (acctBook == null ? book : acctBook).getAccountByUUID(getParameter(key, null));
    return account == null ? defaultValue : account;
  }
}
