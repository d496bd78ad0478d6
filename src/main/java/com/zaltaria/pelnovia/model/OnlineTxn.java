package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.UUID;

/**
 * One downloaded transaction of an OnlineTxnList. Its values live in its record, which the list
 * stores as one entry of its "txns" sublist. Two transactions are equal when they have the same ID,
 * so a list still knows its transactions after it is synced and rebuilt from its record.
 */
public class OnlineTxn {
  final OnlineTxnList txnList;
  final SyncRecord info;

  public OnlineTxn(OnlineTxnList txnList, SyncRecord info) {
    this.txnList = txnList;
    this.info = info;
    if (getID().isEmpty()) {
      info.put("id", UUID.randomUUID().toString());
    }
  }

  /** The transaction's ID, given on creation when its record has none. */
  public String getID() {
    return info.getString("id", "");
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof OnlineTxn && getID().equals(((OnlineTxn)other).getID());
  }

  @Override
  public int hashCode() {
    return getID().hashCode();
  }

  /** Whether the list may hold this transaction more than once. */
  public boolean getAllowDuplicateIDs() {
    return info.getBoolean("allow_dup_ids", false);
  }

  /** The date (yyyymmdd) the list sorts by, 0 if none. */
  public int getSortDateInt() {
    return (int)info.getLong("date", 0);
  }
}
