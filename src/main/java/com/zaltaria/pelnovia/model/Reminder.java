package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder, due on its next date ("next_date", yyyymmdd; 0 once it is done) and repeating every
 * "repeat_months" months plus "repeat_days" days (both 0: once). A transaction reminder holds its
 * transaction's record (sublist "txn").
 *
 * <p>To make one: <code>Reminder r = new Reminder(book); r.setTransaction(txn);
 * r.setNextDate(20260201); r.setRepeat(1, 0); r.syncItem();</code> where txn is a ParentTxn with
 * its account and splits set up and not synced itself: ReminderSet.autoCommitReminders() records a
 * copy of it, dated then, for each due date up to today.
 */
public class Reminder extends PelnoviaSyncableItem {
  public static final String SYNCABLE_TYPE_VALUE = "reminder";

  public static enum Type {
    TRANSACTION, NOTE
  }

  private ParentTxn transaction = null;

  public Reminder(AccountBook book) {
    super(book);
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  @Override
  protected void itemWasUpdated() {
    transaction = null;
  }

  public Type getReminderType() {
    return info.containsKey("txn") ? Type.TRANSACTION : Type.NOTE;
  }

  /**
   * The reminder's transaction, over the reminder's own record: changes to it are stored by the
   * reminder's syncItem(). Null for a reminder without one.
   */
  public ParentTxn getTransaction() {
    if (transaction == null && info.containsKey("txn")) {
      transaction = new ParentTxn(book);
      transaction.itemWasUpdated(info.getSublist("txn").get(0));
    }
    return transaction;
  }

  /** Makes this a reminder of a copy of the transaction. */
  public void setTransaction(ParentTxn txn) {
    SyncRecord rec = new SyncRecord();
    txn.itemWillSync(rec);
    List<SyncRecord> recs = new ArrayList<SyncRecord>();
    recs.add(rec);
    info.put("txn", recs);
    transaction = null;
    dirty = true;
  }

  public int getNextDate() {
    return getIntParameter("next_date", 0);
  }

  public void setNextDate(int date) {
    setParameter("next_date", date);
  }

  public void setRepeat(int months, int days) {
    setParameter("repeat_months", months);
    setParameter("repeat_days", days);
  }

  /** Moves the next date on by the repeat interval; a reminder that doesn't repeat is done. */
  void advance() {
    int months = getIntParameter("repeat_months", 0);
    int days = getIntParameter("repeat_days", 0);
    setNextDate(months == 0 && days == 0 ? 0 : DateUtil.incrementDate(getNextDate(), 0, months, days));
  }
}
