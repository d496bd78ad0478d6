package com.zaltaria.pelnovia.model;

/** Told when transactions are added to an OnlineTxnList. */
public interface OnlineTxnListener {
  void onlineTxnsModified(OnlineTxnList txnList);
}
