package com.zaltaria.pelnovia.model;

/**
 * A transaction seen from one account: a parent transaction, or one of its splits.
 */
public interface Txn {
  /** The date posted, yyyymmdd. */
  int getDateInt();

  /** The date for tax purposes, yyyymmdd; the date posted where none is set. */
  int getTaxDateInt();

  /** When the transaction was entered, in milliseconds. */
  long getDateEntered();

  /** The amount this transaction moves into its account. */
  long getValue();

  int getStatus();

  String getDescription();

  String getCheckNumber();

  /** The check number's digits as a number; 0 where it has none. */
  int getCheckNumAsInt();

  Account getAccount();

  /** The parent transaction: itself for a parent, the owning parent for a split. */
  ParentTxn getParentTxn();

  /** The number of transactions on the other side: a parent's splits, a split's parent. */
  int getOtherTxnCount();

  Txn getOtherTxn(int i);

  /** The account on the other side, where there is exactly one. */
  Account getOtherSideAccount();

  String getParameter(String key, String defaultValue);
}
