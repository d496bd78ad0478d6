package com.zaltaria.pelnovia.model;

/**
 * Chooses accounts, and says how each chosen one is shown.
 */
public interface AcctFilter {
  /** Income and expense categories. */
  AcctFilter CATEGORY_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      return acct.getAccountType().isCategory();
    }

    public String format(Account acct) {
      return acct.getFullAccountName();
    }
  };

  /** Every account that has a register of its own: neither the root nor a category. */
  AcctFilter VIEWABLE_ACCOUNTS_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      return acct.getAccountType() != Account.AccountType.ROOT && !acct.getAccountType().isCategory();
    }

    public String format(Account acct) {
      return acct.getFullAccountName();
    }
  };

  boolean matches(Account acct);

  String format(Account acct);
}
