package com.zaltaria.pelnovia.model;

/**
 * Chooses transactions from a TransactionSet.
 */
public interface TxnSearch {
  boolean matches(Txn txn);
}
