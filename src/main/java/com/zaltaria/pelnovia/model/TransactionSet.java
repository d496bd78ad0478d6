package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every transaction of a book: each parent and each of its splits, indexed by the id of the
 * account it is in.
 */
public class TransactionSet {
  /** Each parent, with the account ids it and its splits are indexed under. */
  private final Map<ParentTxn, List<String>> parents = new LinkedHashMap<ParentTxn, List<String>>();
  private final Map<String, List<AbstractTxn>> byAccount = new HashMap<String, List<AbstractTxn>>();

  synchronized void addTxn(ParentTxn parent) {
    removeTxn(parent);
    List<String> accountIDs = new ArrayList<String>();
    index(parent, accountIDs);
    for (int i = 0; i < parent.getSplitCount(); i++) {
      index(parent.getSplit(i), accountIDs);
    }
    parents.put(parent, accountIDs);
  }

  private void index(AbstractTxn txn, List<String> accountIDs) {
    String accountID = txn.getParameter("acctid", "");
    byAccount.computeIfAbsent(accountID, k -> new ArrayList<AbstractTxn>()).add(txn);
    accountIDs.add(accountID);
  }

  synchronized void removeTxn(ParentTxn parent) {
    List<String> accountIDs = parents.remove(parent);
    if (accountIDs == null) {
      return;
    }
    for (String accountID : accountIDs) {
      byAccount.get(accountID).removeIf(txn -> txn.getParentTxn() == parent);
    }
  }

  synchronized void clear() {
    parents.clear();
    byAccount.clear();
  }

  /** Every parent and split, each parent followed by its splits. */
  public synchronized Iterable<AbstractTxn> iterableTxns() {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
    for (ParentTxn parent : parents.keySet()) {
      txns.add(parent);
      for (int i = 0; i < parent.getSplitCount(); i++) {
        txns.add(parent.getSplit(i));
      }
    }
    return txns;
  }

  /** The parents and splits in the account, in the order they were added. */
  public synchronized TxnSet getTransactionsForAccount(Account account) {
    TxnSet set = new TxnSet();
    for (AbstractTxn txn : byAccount.getOrDefault(account.getUUID(), new ArrayList<AbstractTxn>())) {
      set.insertTxnAt(txn, set.getSize());
    }
    return set;
  }

  public synchronized TxnSet getTransactions(TxnSearch search) {
    TxnSet set = new TxnSet();
    for (AbstractTxn txn : iterableTxns()) {
      if (search.matches(txn)) {
        set.insertTxnAt(txn, set.getSize());
      }
    }
    return set;
  }
}
