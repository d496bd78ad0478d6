package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The reminders of a book.
 */
public class ReminderSet {
  private final AccountBook book;

  ReminderSet(AccountBook book) {
    this.book = book;
  }

  public List<Reminder> getAllReminders() {
    List<Reminder> reminders = new ArrayList<Reminder>();
    for (SyncableItem item : book.getItemsWithType(Reminder.SYNCABLE_TYPE_VALUE)) {
      reminders.add((Reminder)item);
    }
    return reminders;
  }

  /**
   * Records the transaction of each transaction reminder once for every due date up to today,
   * dated then, and moves the reminder on to its next date.
   */
  public void autoCommitReminders() {
    int today = DateUtil.getStrippedDateInt();
    for (Reminder reminder : getAllReminders()) {
      if (reminder.getReminderType() != Reminder.Type.TRANSACTION) {
        continue;
      }
      boolean committed = false;
      while (reminder.getNextDate() != 0 && reminder.getNextDate() <= today) {
        ParentTxn txn = new ParentTxn(book);
        SyncRecord rec = new SyncRecord();
        PelnoviaSyncableItem.copyInto(reminder.getTransaction().info, rec);
        rec.put("id", txn.getUUID());
        rec.put("date", reminder.getNextDate());
        rec.put("dtentered", System.currentTimeMillis());
        txn.itemWasUpdated(rec);
        txn.syncItem();
        reminder.advance();
        committed = true;
      }
      if (committed) {
        reminder.syncItem();
      }
    }
  }
}
