package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * An online banking service stored in the book: its TIK service ID, its service ID and the
 * accounts available from it, each kept as a sub-record and read through an OnlineAccountInfo.
 */
public class OnlineService extends PelnoviaSyncableItem {
  /** Type string under which these items are stored and synced. */
  public static final String SYNCABLE_TYPE_VALUE = "olsvc";

  public OnlineService(AccountBook book) {
    super(book);
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  public String getTIKServiceID() {
    return getParameter("tik_service_id", "");
  }

  public void setTIKServiceID(String tikServiceID) {
    setParameter("tik_service_id", tikServiceID);
  }

  public String getServiceId() {
    return getParameter("service_id", "");
  }

  public void setServiceId(String serviceID) {
    setParameter("service_id", serviceID);
  }

  /** The accounts available from this service, in the order the service listed them. */
  public List<OnlineAccountInfo> getAvailableAccounts() {
    List<OnlineAccountInfo> accounts = new ArrayList<OnlineAccountInfo>();
    for (SyncRecord accountInfo : info.getSublist("avail_accts")) {
      accounts.add(new OnlineAccountInfo(accountInfo));
    }
    return accounts;
  }

  /** Replaces the available accounts with the given records (keys as read by OnlineAccountInfo). */
  public void setAvailableAccounts(List<SyncRecord> accounts) {
    info.put("avail_accts", accounts);
  }
}
