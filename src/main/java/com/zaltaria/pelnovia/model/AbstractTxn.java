package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a parent transaction and a split share, kept in the record: the account's id
 * "acctid", "desc", "chknum", "status" and the keywords (sublist "keywords", one "kw" each).
 */
public abstract class AbstractTxn extends PelnoviaSyncableItem implements Txn {

  AbstractTxn(AccountBook book) {
    super(book);
  }

  public Account getAccount() {
    return getAccountParameter(null, "acctid", null);
  }

  public void setAccount(Account account) {
    setAccountParameter(null, "acctid", account);
  }

  public String getDescription() {
    return getParameter("desc", "");
  }

  public void setDescription(String description) {
    setParameter("desc", description);
  }

  public String getCheckNumber() {
    return getParameter("chknum", "");
  }

  public void setCheckNumber(String checkNumber) {
    setParameter("chknum", checkNumber);
  }

  public int getCheckNumAsInt() {
    try {
      return Integer.parseInt(StringUtils.stripNonNumbers(getCheckNumber(), '0'));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public int getStatus() {
    return getIntParameter("status", 0);
  }

  public void setStatus(int status) {
    setParameter("status", status);
  }

  /** The keywords (tags) of the transaction; never null. */
  public List<String> getKeywords() {
    List<String> keywords = new ArrayList<String>();
    for (SyncRecord rec : info.getSublist("keywords")) {
      keywords.add(rec.getStr("kw", ""));
    }
    return keywords;
  }

  public void setKeywords(List<String> keywords) {
    List<SyncRecord> recs = new ArrayList<SyncRecord>();
    for (String keyword : keywords) {
      SyncRecord rec = new SyncRecord();
      rec.put("kw", keyword);
      recs.add(rec);
    }
    info.put("keywords", recs);
    dirty = true;
  }
}
