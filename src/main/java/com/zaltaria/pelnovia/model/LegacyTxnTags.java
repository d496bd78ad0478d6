/*
 * Loads transaction tags stored as root-account parameters and migrates transactions that refer to
 * them by ID into plain keyword lists. upgradeFromLegacyData must run first, because it alone
 * fills the ID-to-tag map that convertTxn, getTagsForTxn and removeTag consult. Conversion walks
 * every transaction in the book, then the transactions held by transaction reminders, replacing
 * each tag-ID parameter with the tag names. removeTag deletes a tag definition only when no
 * transaction, reminder transaction or split still refers to its ID.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manager class for tags applied to transactions.
 */
public class LegacyTxnTags {
  
  public static final String TAG_PARAM_PREFIX = "md.txntag.";
  /**
   * Parameter key on a transaction or split whose value is its delimited tag-ID string.
   */
  public static final String TXN_TAG_KEY = "md.txntags";
  private static final String NEXT_TAG_ID_PARAM = "md.nexttxntagid";
  private static final List<TxnTag> EMPTY_TAG_ARRAY = new ArrayList<TxnTag>();
  
  private AccountBook book;
  /**
   * Keyed by tag ID with the parameter prefix stripped; holds only tags loaded by
   * upgradeFromLegacyData.
   */
  private HashMap<String, TxnTag> tags = new HashMap<String, TxnTag>();
  
  public static class TxnTag implements Comparable {
    
    public static final String TAG_PARAM_PREFIX = "md.txntag.";
    
    private LegacyTxnTags tagSet;
    private String name = "";
    private final String id;
    final String searchStr;
    
    TxnTag(LegacyTxnTags tagSet, String id, String name) {
      if(tagSet == null || name == null || id == null) {
        throw new NullPointerException();
      }
      this.tagSet = tagSet;
      this.name = name;
      this.id = id;
      // Wrapping the ID in bars lets a substring search match whole IDs only, so ID "1" does not
      // match inside "|12|".
      searchStr = "|"+id+"|";
    }
    
    public String getName() {
      return name;
    }
    
    public String getID() {
      return id;
    }
    
    public String toString() {
      return getName();
    }
    
    /**
     * A null name is stored as the empty string.
     */
    public void setName(String newName) {
      if(newName == null) {
        newName = "";
      }
      if(newName.equals(name)) {
        return;
      }
      name = newName;
    }
    
    /**
     * Identity rests on the ID alone, so two tags with different names but the same ID are equal
     * and hash alike.
     */
    public int hashCode() {
      return id.hashCode();
    }
    
    public boolean equals(Object obj) {
      if(obj == null || !(obj instanceof TxnTag)) {
        return false;
      }
      return ((TxnTag)obj).getID().equals(id);
    }
    
    public int compareTo(Object obj) {
      if(obj == null || !(obj instanceof TxnTag)) {
        return -1;
      }
      return ((TxnTag)obj).getID().compareTo(id);
    }
    
  }
  
  public LegacyTxnTags(AccountBook book) {
    if(book == null) {
      throw new NullPointerException();
    }
    this.book = book;
  }
  
  /**
   * Each root parameter named with the prefix becomes a tag: for key "md.txntag.7" with value
   * "Travel", the ID is "7" and the name "Travel".
   */
  public void upgradeFromLegacyData() {
    int prefixLen = TAG_PARAM_PREFIX.length();
    Account root = book.getRootAccount();
    for(String key : root.getParameterKeys()) {
      if (!key.startsWith(TAG_PARAM_PREFIX)) {
        continue;
      }
      String val = root.getParameter(key, null);
      if (val == null) {
        continue;
      }
      key = key.substring(prefixLen);
      tags.put(key, new TxnTag(this, key, val));
    }

    if(tags.size() > 0) {
      // we have tags. convert all the transactions and their splits to use keywords.
      HashMap<ParentTxn, String> convertedTxns = new HashMap<ParentTxn, String>();
      TransactionSet tset = book.getTransactionSet();
      synchronized(tset) {
        for(AbstractTxn txn : tset.iterableTxns()) {
          if(convertTxn(txn)) {
            convertedTxns.put(txn.getParentTxn(), "x");
          }
        }
      }
      // Syncing happens after the transaction-set lock is released.
      for(ParentTxn ptxn : convertedTxns.keySet()) {
        ptxn.syncItem();
      }
      // convert reminders
      for(Reminder r : book.getReminders().getAllReminders()) {
        if(r.getReminderType() != Reminder.Type.TRANSACTION) {
          continue;
        }
        ParentTxn ptxn = r.getTransaction();
        if(ptxn == null) {
          continue;
        }
        // Reminder transactions are converted separately from the transaction set, with the parent
        // and each split checked and the reminder synced once if any changed.
        boolean rTxnWasUpdated = convertTxn(ptxn);
        for(int i = 0; i < ptxn.getSplitCount(); i++) {
          if(convertTxn(ptxn.getSplit(i))) {
            rTxnWasUpdated = true;
          }
        }
        if(rTxnWasUpdated) {
          r.syncItem();
        }
      }
    }
  }
  
  /**
   * Returns true only when the transaction carried at least one known tag ID; its keywords are
   * then replaced by the tag names and the ID parameter is dropped.
   */
  private boolean convertTxn(AbstractTxn txn) {
    List<TxnTag> txnTags = getTagsForTxn(txn);
    if(txnTags.size() <= 0) {
      return false;
    }
    ArrayList<String> sTags = new ArrayList<String>(txnTags.size());
    for(TxnTag tag : txnTags) {
      sTags.add(tag.getName());
    }
    if(sTags.size() > 0) {
      txn.setKeywords(sTags);
      txn.removeParameter(TXN_TAG_KEY);
    }
    return true;
  }
  
  /**
   * Any remaining reference returns false before anything is changed; only an unused tag is
   * removed from the root parameters, synced and dropped from the map.
   */
  public synchronized boolean removeTag(TxnTag tag) {
    String key = tag.getID();
    String searchStr = "|"+key+"|";
    // first check if it's currently in use
    TransactionSet tset = book.getTransactionSet();
    synchronized(tset) {
      for(AbstractTxn txn : tset.iterableTxns()) {
        String txnTags = txn.getParameter(TXN_TAG_KEY, "");
        if(txnTags.indexOf(searchStr) >= 0) {
          return false;
        }
      }
    }
    // also check in recurring/reminders
    for(Reminder r : book.getReminders().getAllReminders()) {
      if(r.getReminderType() != Reminder.Type.TRANSACTION) {
        continue;
      }
      ParentTxn txn = r.getTransaction();
      if(txn == null) {
        continue;
      }
      String txnTags = txn.getParameter(TXN_TAG_KEY, "");
      if(txnTags.indexOf(searchStr) >= 0) {
        return false;
      }
      // Splits of reminder transactions are checked because they carry their own tag parameter.
      for(int i = txn.getSplitCount()-1; i>=0; i--) {
        txnTags = txn.getSplit(i).getParameter(TXN_TAG_KEY, "");
        if(txnTags.indexOf(searchStr) >= 0) {
          return false;
        }
      }
    }
    
    book.getRootAccount().removeParameter(TAG_PARAM_PREFIX+key);
    book.getRootAccount().syncItem();
    tags.remove(key);
    return true;
  }

  /**
   * Get all the transaction tags attached to a given transaction. May return an empty
   * list; returns null only if the transaction is null.
   */
  public final synchronized List<TxnTag> getTagsForTxn(AbstractTxn txn) {
    // The cast selects the Txn overload; a null txn gives null.
    return getTagsForTxn((Txn)txn);
  }
  
  public final synchronized List<TxnTag> getTagsForTxn(Txn txn) {
    if(txn == null) {
      return null;
    }
    String tagStr = txn.getParameter(TXN_TAG_KEY, null);
    return getTagsForIDString(tagStr);
  }
  
  /**
   * Get tags based on the persistent ID string, something like "|0|3|4|".
   */
  public final synchronized List<TxnTag> getTagsForIDString(String tagStr) {
    // Null, blank or all-unknown ID strings all yield the same shared empty list, so callers must
    // not add to the result.
    if(tagStr == null) {
      return EMPTY_TAG_ARRAY;
    }
    tagStr = tagStr.trim();
    if(tagStr.length() <= 0) {
      return EMPTY_TAG_ARRAY;
    }
    // loop through the ids in that string
    int numFields = StringUtils.countFields(tagStr, '|');
    ArrayList<TxnTag> tagList = new ArrayList<TxnTag>();
    for(int i = 0; i<numFields; i++) {
      String fieldStr = StringUtils.fieldIndex(tagStr, '|', i);
      // IDs with no loaded tag are skipped rather than reported.
      TxnTag tag = tags.get(fieldStr);
      if(tag != null) {
        tagList.add(tag);
      }
    }
    if (tagList.size() <= 0) {
      return EMPTY_TAG_ARRAY;
    }
    return tagList;
  }
  
}
