package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * One downloaded transaction of an OnlineTxnList. Its values live in its record, which the list
 * stores as one entry of its "txns" sublist.
 */
public class OnlineTxn {
  final OnlineTxnList txnList;
  final SyncRecord info;

  public OnlineTxn(OnlineTxnList txnList, SyncRecord info) {
    this.txnList = txnList;
    this.info = info;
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
