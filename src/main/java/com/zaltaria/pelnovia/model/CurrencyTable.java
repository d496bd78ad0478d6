package com.zaltaria.pelnovia.model;

/**
 * The currencies of a book.
 */
public class CurrencyTable {
  private final AccountBook book;

  CurrencyTable(AccountBook book) {
    this.book = book;
  }

  /** The book's base currency: the root account's currency. */
  public CurrencyType getBaseType() {
    Account root = book.getRootAccount();
    PelnoviaSyncableItem currency = root == null ? null : book.getItemForID(root.getParameter("currid", null));
    return currency instanceof CurrencyType ? (CurrencyType)currency : null;
  }
}
