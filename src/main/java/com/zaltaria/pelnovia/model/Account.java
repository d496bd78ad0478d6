package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * An account or category of the book. Its values live in its record: "name", "type", the parent's
 * id "parentid", the currency's id "currid", the start balance "sbal", the creation date
 * "creation_date" (yyyymmdd), "inactive", the default category and transfer account
 * ("default_category", "default_transfer") and the OFX account number "ofx_acct_num".
 */
public class Account extends PelnoviaSyncableItem {
  public static final String SYNCABLE_TYPE_VALUE = "acct";

  /** The kinds of account; the order is the display order. */
  public static enum AccountType {
    ROOT, BANK, CREDIT_CARD, INVESTMENT, ASSET, LIABILITY, LOAN, EXPENSE, INCOME;

    /** Income and expense accounts are categories. */
    public boolean isCategory() {
      return this == EXPENSE || this == INCOME;
    }

    /** A filter matching the accounts of this type. */
    public AcctFilter filter() {
      return AccountUtil.getFilterForType(this);
    }
  }

  public Account(AccountBook book) {
    super(book);
  }

  /**
   * A new account of the given type under the parent, created today; it is not synced: the caller
   * sets its name, then calls syncItem().
   */
  public static Account makeAccount(AccountBook book, AccountType type, Account parent) {
    Account account = new Account(book);
    account.setParameter("type", type.name());
    account.setAccountParameter(null, "parentid", parent);
    account.setCreationDateInt(DateUtil.getStrippedDateInt());
    return account;
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  public String getAccountName() {
    return getParameter("name", "");
  }

  public void setAccountName(String name) {
    setParameter("name", name);
  }

  /** The names from below the root down to this account, joined with ":". */
  public String getFullAccountName() {
    Account parent = getParentAccount();
    if (parent == null || parent.getParentAccount() == null) {
      return getAccountName();
    }
    return parent.getFullAccountName() + ":" + getAccountName();
  }

  public AccountType getAccountType() {
    return AccountType.valueOf(getParameter("type", AccountType.ASSET.name()));
  }

  public Account getParentAccount() {
    return getAccountParameter(null, "parentid", null);
  }

  /** The root is at depth 0, its sub-accounts at 1 and so on. */
  public int getDepth() {
    Account parent = getParentAccount();
    return parent == null ? 0 : parent.getDepth() + 1;
  }

  /** This account's ancestor at the given depth, itself at its own depth, null beyond. */
  public Account getParentAtDepth(int depth) {
    int ownDepth = getDepth();
    if (depth < 0 || depth > ownDepth) {
      return null;
    }
    Account account = this;
    for (int i = ownDepth; i > depth; i--) {
      account = account.getParentAccount();
    }
    return account;
  }

  public Account getRootAccount() {
    return book.getRootAccount();
  }

  /** The accounts directly below this one, by type, then name. */
  public List<Account> getSubAccounts() {
    return book.getSubAccounts(this);
  }

  public int getSubAccountCount() {
    return getSubAccounts().size();
  }

  public Account getSubAccount(int i) {
    return getSubAccounts().get(i);
  }

  public void setAccountIsInactive(boolean inactive) {
    setParameter("inactive", inactive);
  }

  public boolean getAccountOrParentIsInactive() {
    for (Account account = this; account != null; account = account.getParentAccount()) {
      if (account.getBooleanParameter("inactive", false)) {
        return true;
      }
    }
    return false;
  }

  public Account getDefaultCategory() {
    return getAccountParameter(null, "default_category", null);
  }

  public void setDefaultCategory(Account category) {
    setAccountParameter(null, "default_category", category);
  }

  public Account getDefaultTransferAccount() {
    return getAccountParameter(null, "default_transfer", null);
  }

  public void setDefaultTransferAccount(Account account) {
    setAccountParameter(null, "default_transfer", account);
  }

  /** The account's own currency, else the book's base currency. */
  public CurrencyType getCurrencyType() {
    PelnoviaSyncableItem currency = book.getItemForID(getParameter("currid", null));
    return currency instanceof CurrencyType ? (CurrencyType)currency : book.getCurrencies().getBaseType();
  }

  public void setCurrencyType(CurrencyType currency) {
    setParameter("currid", currency.getUUID());
  }

  public long getStartBalance() {
    return getLongParameter("sbal", 0);
  }

  public void setStartBalance(long startBalance) {
    setParameter("sbal", startBalance);
  }

  /**
   * The start balance plus the value of every transaction in the account, each adjusted for the
   * stock splits of the account's currency since its date, so the balance is in today's units.
   */
  public long getBalance() {
    CurrencyType currency = getCurrencyType();
    long balance = currency.adjustValueForSplitsInt(getCreationDateInt(), getStartBalance());
    for (AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(this)) {
      balance += currency.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
    }
    return balance;
  }

  public int getCreationDateInt() {
    return getIntParameter("creation_date", 0);
  }

  public void setCreationDateInt(int date) {
    setParameter("creation_date", date);
  }

  /** The creation date as a time stamp (local midnight), 0 where there is none. */
  public long getCreationDate() {
    int date = getCreationDateInt();
    return date == 0 ? 0
        : new GregorianCalendar(date / 10000, date / 100 % 100 - 1, date % 100).getTimeInMillis();
  }

  public String getOFXAccountNumber() {
    return getParameter("ofx_acct_num", null);
  }

  @Override
  public String toString() {
    return getFullAccountName();
  }
}
