package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * One account that an online service offers, over its record: "name" (display name),
 * "acct_num" and "acct_type" (the online type, such as "checking" or "creditline").
 */
public class OnlineAccountInfo {
  private final SyncRecord info;

  public OnlineAccountInfo(SyncRecord info) {
    this.info = info;
  }

  public String getDisplayName() {
    return info.getStr("name", null);
  }

  public String getAccountNumber() {
    return info.getStr("acct_num", null);
  }

  public String getAccountType() {
    return info.getStr("acct_type", null);
  }

  private boolean typeIs(String... types) {
    String type = getAccountType() == null ? "" : getAccountType().trim();
    for (String t : types) {
      if (t.equalsIgnoreCase(type)) {
        return true;
      }
    }
    return false;
  }

  public boolean isBankAccount() {
    return typeIs("checking", "savings", "moneymrkt", "depository");
  }

  public boolean isCCAccount() {
    return typeIs("credit", "creditline");
  }

  public boolean isBillpayAccount() {
    return typeIs("billpay");
  }

  public boolean isInvestmentAccount() {
    return typeIs("investment", "brokerage");
  }
}
