package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * a wrapper around a collection of OnlineTxns. It also provides convenient methods for bank
 * accounts (like ledger/available balances)
 */
public class OnlineTxnList extends PelnoviaSyncableItem {

  /**
   * Type string under which these items are stored and synced.
   */
  public static final String SYNCABLE_TYPE_VALUE = "oltxns";

  /** our listeners */
  private ArrayList<OnlineTxnListener> listeners = new ArrayList<OnlineTxnListener>();

  /** the real list of transactions */
  private ArrayList<OnlineTxn> internalTxns = new ArrayList<OnlineTxn>();

  public OnlineTxnList(AccountBook book, StreamTable info) {
    super(book);
    super.itemWasUpdated(SyncRecord.createFrom(info));
  }

  /** used when an item is created from scratch */
  public OnlineTxnList(AccountBook book) {
    super(book);
  }

  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  @Override
  protected synchronized void itemWasUpdated() {
    List<SyncRecord> txnsInfo = info.getSublist("txns");
    // An empty "txns" sublist leaves the current transactions in place rather than clearing them.
    if (txnsInfo.size() > 0) {
      // the list of txns has been read - convert to our internal txns
      internalTxns = new ArrayList<OnlineTxn>();
      for (SyncRecord txnInfo : txnsInfo) {
        internalTxns.add(new OnlineTxn(this, txnInfo));
      }
    }
  }

  @Override
  protected synchronized void itemWillSync() {
    // replace the stored txns list
    List<SyncRecord> txnsInfo = new ArrayList<SyncRecord>();
    internalTxns.forEach(txn -> txnsInfo.add(txn.info));
    info.put("txns", txnsInfo);
  }

  public int getTxnCount() {
    return internalTxns.size();
  }

  public synchronized OnlineTxn getTxn(int i) {
    // An out-of-range index returns null here, whereas removeTxn(int) throws on one.
    if (i >= internalTxns.size() || i < 0) {
      return null;
    }
    return internalTxns.get(i);
  }

  public synchronized int indexOf(OnlineTxn txn) {
    return internalTxns.indexOf(txn);
  }

  public synchronized void removeTxn(int i) {
    internalTxns.remove(i);
  }

  public synchronized boolean removeTxn(OnlineTxn txn) {
    return internalTxns.remove(txn);
  }

  /** create a new OnlineTxn that is registered with the current OnlineTxnList */
  public synchronized OnlineTxn newTxn() {
    return new OnlineTxn(this, new SyncRecord());
  }

  /**
   * parses a string storing a serialized OnlineTxn, and then creates an equivalent OnlineTxn to
   * the one that generated the original string
   */
  public synchronized OnlineTxn newTxnFromString(String serializedTxn) {
    // Text starting with "{" after leading whitespace is read as a StreamTable; anything else is
    // read as a SyncRecord set. A parse error is only logged, and the transaction is built from
    // whatever was read.
    if (serializedTxn.trim().startsWith("{")) {
      // StreamTable format
      StreamTable info = new StreamTable();
      try {
        info.readFrom(serializedTxn);
      } catch (Throwable t) {
        // not much we can do
        System.err.println(
            "Error ("
                + t
                + ") trying to deserialize online transaction from string: "
                + serializedTxn);
      }
      return new OnlineTxn(this, SyncRecord.createFrom(info));
    }
    SyncRecord info = new SyncRecord();
    try {
      info.readSet(new StringReader(serializedTxn));
    } catch (Throwable t) {
      // not much we can do
      System.err.println(
          "Error (" + t + ") trying to deserialize online transaction from string: " + serializedTxn);
    }
    return new OnlineTxn(this, info);
  }

  /**
   * add the given txn to the list and notify listeners, unless it is already in the list and
   * duplicates aren't allowed
   */
  public synchronized void addNewTxn(OnlineTxn txn) {
    int txnIdx = indexOf(txn);
    // With duplicate IDs allowed the transaction is appended even if already present. Listeners
    // are notified only when something is added.
    if (txn.getAllowDuplicateIDs() || txnIdx < 0) {
      internalTxns.add(txn);
      notifyOnlineListeners();
    } else {
      // if it's here, something's up
      System.err.println("Warning: tried to add online txn to list more than once!");
      System.err.println(" txn: " + txn);
    }
  }

  // ==============================================================================

  public boolean hasOnlineLedgerBalance() {
    return info.getString("ol.ledgerbal", null) != null;
  }

  // returns the date of the last update, if a connectionID hasn't been used
  public long getOFXLastTxnUpdate(String connectionID) {
    // Keys look like "ofx_last_txn_update" or "ofx_last_txn_update::conn1". A missing
    // per-connection key falls back to the default key, then to 0.
    String defaultKey = "ofx_last_txn_update";
    String key = defaultKey;
    if (!StringUtils.isEmpty(connectionID)) {
      key += "::" + connectionID;
    }
    if (info.containsKey(key)) {
      return info.getLong(key, 0);
    }
    // havent seen this id yet - fallback/use the "main" value
    return info.getLong(defaultKey, 0);
  }

  public long getMostRecentTxnUpdate() {
    String keyPrefix = "ofx_last_txn_update";
    long maxDate = 0;
    for (String key : info.keySet()) {
      // The prefix matches the default key and every per-connection key; with none present the
      // result is 0.
      if (key.startsWith(keyPrefix)) {
        maxDate = Math.max(maxDate, info.getLong(key, 0));
      }
    }
    return maxDate;
  }

  @Deprecated
  public void setOFXLastTxnUpdate(long date) {
    // sets the default update date, used for connections without a date of their own
    info.put("ofx_last_txn_update", date);
  }

  // the connectionID determines which date will be updated
  public void setOFXLastTxnUpdate(long date, String connectionID) {
    String key = "ofx_last_txn_update";
    // a connection context keeps a separate last update date per connection
    if (!StringUtils.isEmpty(connectionID)) {
      key += "::" + connectionID;
    }
    info.put(key, date);
  }

  // reset the update date for the given connection
  public void resetLastUpdateDate(String connectionID) {
    String key = "ofx_last_txn_update";
    if (!StringUtils.isEmpty(connectionID)) {
      key += "::" + connectionID;
    }
    // Storing 0 keeps the key, so this connection then reads 0 instead of falling back to the
    // default date.
    info.put(key, 0);
  }

  // reset all the update dates for all download IDs set
  public void resetLastUpdateDates() {
    // Keys are collected first, so info is not modified while its key set is being iterated.
    ArrayList<String> dateKeys = new ArrayList<String>();
    for (String key : info.keySet()) {
      if (key.startsWith("ofx_last_txn_update")) {
        dateKeys.add(key);
      }
    }
    for (String dateKey : dateKeys) {
      info.put(dateKey, 0);
    }
  }

  public long getOnlineLedgerBalance() {
    return info.getLong("ol.ledgerbal", 0);
  }

  public long getOnlineLedgerBalanceDate() {
    return info.getLong("ol.ledgerbalasof", 0);
  }

  public void setOnlineLedgerBalance(long onlineBalance, long asOfDate) {
    // A zero date removes both balance and date, after which hasOnlineLedgerBalance returns false.
    // The two are always set or removed together.
    if (asOfDate == 0) {
      info.remove("ol.ledgerbal");
      info.remove("ol.ledgerbalasof");
    } else {
      info.put("ol.ledgerbal", onlineBalance);
      info.put("ol.ledgerbalasof", asOfDate);
    }
  }

  // ==============================================================================

  public boolean hasOnlineAvailBalance() {
    return info.getString("ol.availbal", null) != null;
  }

  public long getOnlineAvailBalance() {
    return info.getLong("ol.availbal", 0);
  }

  public long getOnlineAvailBalanceDate() {
    return info.getLong("ol.availbalasof", 0);
  }

  public void setOnlineAvailBalance(long onlineBalance, long asOfDate) {
    // A zero date removes both the balance and its date, after which hasOnlineAvailBalance returns
    // false.
    if (asOfDate == 0) {
      info.remove("ol.availbal");
      info.remove("ol.availbalasof");
    } else {
      info.put("ol.availbal", onlineBalance);
      info.put("ol.availbalasof", asOfDate);
    }
  }

  // ==============================================================================

  void notifyOnlineListeners() {
    // Listeners run on the caller's thread, in the order they were added.
    for (OnlineTxnListener l : listeners) {
      try {
        l.onlineTxnsModified(this);
      } catch (Exception e) {
        // a failing listener shouldn't keep the others from being notified
        e.printStackTrace(System.err);
      }
    }
  }

  public synchronized void addListener(OnlineTxnListener listener) {
    listeners.add(listener);
  }

  public synchronized void removeListener(OnlineTxnListener listener) {
    listeners.remove(listener);
  }

  public synchronized void sortTransactions() {
    // Collections.sort is stable, so transactions with equal sort dates keep their relative order.
    Collections.sort(
        internalTxns,
        new Comparator<OnlineTxn>() {
          public int compare(OnlineTxn txn1, OnlineTxn txn2) {
            int dt1 = txn1.getSortDateInt();
            int dt2 = txn2.getSortDateInt();
            if (dt1 < dt2) {
              return -1;
            } else if (dt2 < dt1) {
              return 1;
            } else {
              return 0;
            }
          }
        });
  }

  public void removeAllTxns() {
    // Clears the list without notifying listeners.
    internalTxns.clear();
  }
}
