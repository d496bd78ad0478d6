package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * One split of a parent transaction: its record is a sub-record of the parent's, holding the
 * amount "amt" moved to its account and whether it is the fee of an investment action ("fee").
 * Its dates are its parent's; the parent is its other side.
 */
public class SplitTxn extends AbstractTxn {
  private final ParentTxn parent;

  /** A split over the given sub-record of the parent's record; a null record starts a new one. */
  SplitTxn(ParentTxn parent, SyncRecord rec) {
    super(parent.getBook());
    this.parent = parent;
    if (rec != null) {
      info = rec;
    }
  }

  /** A split is stored with its parent, so this syncs the parent. */
  @Override
  public boolean syncItem() {
    return parent.syncItem();
  }

  public void setAmount(long amount) {
    setParameter("amt", amount);
  }

  public long getValue() {
    return getLongParameter("amt", 0);
  }

  public boolean isFee() {
    return getBooleanParameter("fee", false);
  }

  public void setIsFee(boolean isFee) {
    setParameter("fee", isFee);
  }

  public Txn getFlipSide() {
    return parent;
  }

  public int getDateInt() {
    return parent.getDateInt();
  }

  public int getTaxDateInt() {
    return parent.getTaxDateInt();
  }

  public long getDateEntered() {
    return parent.getDateEntered();
  }

  public ParentTxn getParentTxn() {
    return parent;
  }

  public int getOtherTxnCount() {
    return 1;
  }

  public Txn getOtherTxn(int i) {
    return parent;
  }

  public Account getOtherSideAccount() {
    return parent.getAccount();
  }
}
