package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of transactions (parents and splits).
 */
public class TxnSet implements Iterable<AbstractTxn> {
  private final List<AbstractTxn> txns = new ArrayList<AbstractTxn>();

  public int getSize() {
    return txns.size();
  }

  public AbstractTxn getTxnAt(int i) {
    return txns.get(i);
  }

  public void insertTxnAt(AbstractTxn txn, int i) {
    txns.add(i, txn);
  }

  /** The last transaction, or null when the set is empty. */
  public AbstractTxn getLastTxn() {
    return txns.isEmpty() ? null : txns.get(txns.size() - 1);
  }

  /** Sorts ascending by the order with the given legacy id (see TxnSortOrder.fromInt). */
  public void sortByField(int legacyID) {
    txns.sort(TxnSortOrder.fromInt(legacyID, true));
  }

  public Iterator<AbstractTxn> iterator() {
    return txns.iterator();
  }
}
