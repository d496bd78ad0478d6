package com.zaltaria.pelnovia.model;

/**
 * Transaction helpers.
 */
public class TxnUtil {
  private TxnUtil() {
  }

  /** A search for the transactions of the account dated within the range. */
  public static TxnSearch getSearch(final Account account, final DateRange dateRange) {
    return new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn.getAccount() == account && dateRange.containsInt(txn.getDateInt());
      }
    };
  }
}
