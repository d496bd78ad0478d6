package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction in one account, whose splits each move an amount to another account. Its record
 * holds the date "date", tax date "taxdate", date entered "dtentered", investment action
 * "invest_type" and the splits' records (sublist "splits"). Its value is minus the sum of its
 * splits.
 *
 * <p>To record one: <code>ParentTxn txn = new ParentTxn(book); txn.setAccount(bank);
 * txn.setDateInt(20260115); txn.setDescription("Groceries"); txn.addSplit(food, 4500);
 * txn.syncItem();</code> takes 45.00 out of the bank account into the food category.
 */
public class ParentTxn extends AbstractTxn {
  public static final String SYNCABLE_TYPE_VALUE = "txn";

  private final List<SplitTxn> splits = new ArrayList<SplitTxn>();

  /** A new transaction, entered now. */
  public ParentTxn(AccountBook book) {
    super(book);
    info.put("dtentered", System.currentTimeMillis());
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  /** Points the split objects at the new record's splits, keeping the objects by position. */
  @Override
  protected void itemWasUpdated() {
    List<SyncRecord> recs = info.getSublist("splits");
    while (splits.size() > recs.size()) {
      splits.remove(splits.size() - 1);
    }
    for (int i = 0; i < recs.size(); i++) {
      if (i < splits.size()) {
        splits.get(i).info = recs.get(i);
      } else {
        splits.add(new SplitTxn(this, recs.get(i)));
      }
    }
  }

  /**
   * Adds a split moving the amount from this transaction's account to the given one.
   */
  public SplitTxn addSplit(Account account, long amount) {
    SplitTxn split = new SplitTxn(this, null);
    split.setAccount(account);
    split.setAmount(amount);
    List<SyncRecord> recs = new ArrayList<SyncRecord>(info.getSublist("splits"));
    recs.add(split.info);
    info.put("splits", recs);
    splits.add(split);
    dirty = true;
    return split;
  }

  public int getSplitCount() {
    return splits.size();
  }

  public SplitTxn getSplit(int i) {
    return splits.get(i);
  }

  public int indexOfSplit(SplitTxn split) {
    return splits.indexOf(split);
  }

  /** True if a split moves money to or from the account. */
  public boolean isTransferTo(Account account) {
    for (SplitTxn split : splits) {
      if (split.getAccount() == account) {
        return true;
      }
    }
    return false;
  }

  public InvestTxnType getInvestTxnType() {
    return InvestTxnType.valueOf(getParameter("invest_type", InvestTxnType.BANK.name()));
  }

  public int getDateInt() {
    return getIntParameter("date", 0);
  }

  public void setDateInt(int date) {
    setParameter("date", date);
  }

  public int getTaxDateInt() {
    return getIntParameter("taxdate", getDateInt());
  }

  public long getDateEntered() {
    return getLongParameter("dtentered", 0);
  }

  public long getValue() {
    long value = 0;
    for (SplitTxn split : splits) {
      value -= split.getValue();
    }
    return value;
  }

  public ParentTxn getParentTxn() {
    return this;
  }

  public int getOtherTxnCount() {
    return splits.size();
  }

  public Txn getOtherTxn(int i) {
    return splits.get(i);
  }

  public Account getOtherSideAccount() {
    return splits.size() == 1 ? splits.get(0).getAccount() : null;
  }
}
