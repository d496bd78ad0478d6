package com.zaltaria.pelnovia.model;

import java.util.Date;

/** interface to a wrapper object around retrieved ofx account information */
public interface OnlineAccountProxy {
  /** @return the broker ID associated with the data */
  public String getOFXBrokerID();

  /** @return the account number the data is associated with */
  public String getOFXAccountNumber();

  /** @return the account routing number the data is associated with */
  public String getOFXRoutingNumber();

  /** @return the account branch ID the data is associated with */
  public String getOFXBranchID();

  /** @return the account type associated with the data */
  public String getOFXAccountType();

  /** @return the account key used to identify the account data belongs to */
  public String getOFXAccountKey();

  /** @return a string key used to identify this account */
  public String getAccountKey();

  /**
   * @return the account object used to associate this data with an actual account, if there is any
   */
  public Account getAccount();

  public OnlineAccountInfo getAccountInfo();

  /** @return the date the transaction data should begin downloading from for the given connection */
  public Date getDownloadStartDate(String connectionID);

  /**
   * @return the date the transaction data should begin downloading from, for the given message
   *     type and connection
   */
  public Date getDownloadStartDate(int msgType, String connectionID);

  /**
   * Records the date of the last transaction update for the given connection.
   */
  public void setOFXLastTxnUpdate(long date, String connectionID);

  // the message type used to access this account
  public int getAccountMsgType();

  /** @return true if this is a credit card account. */
  public boolean isCreditCard();

  /** @return true if this is an investment account. */
  public boolean isInvestment();

  /** @return the list of downloaded transactions */
  public OnlineTxnList getDownloadedTxns();

  /** @return the list of payees */
  public OnlinePayeeList getPayees();

  /** @return the list of payments */
  public OnlinePaymentList getPayments();

  public CurrencyType getCurrency();

  /**
   * Sets the ledger balance reported online, together with the date it applies to.
   */
  public void setOnlineLedgerBalance(
      long onlineBalance, long asOfDate);

  /**
   * Sets the available balance reported online, together with the date it applies to.
   */
  public void setOnlineAvailBalance(
      long onlineBalance, long asOfDate);
}
