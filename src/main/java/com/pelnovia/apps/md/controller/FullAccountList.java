package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of a book that a filter chooses from, parents before children, read from the book
 * each time they are asked for.
 */
public class FullAccountList
{
  private final AccountBook book;
  private final AccountFilter filter;
  private final boolean allowedTypesOnly;

  /**
   * @param allowedTypesOnly true for the accounts of the filter's allowed types only, false for
   *                         every account below the root
   */
  public FullAccountList(AccountBook book, AccountFilter filter, boolean allowedTypesOnly) {
    this.book = book;
    this.filter = filter;
    this.allowedTypesOnly = allowedTypesOnly;
  }

  public List<Account> getFullAccountList() {
    List<Account> accounts = new ArrayList<Account>();
    for (AccountIterator it = new AccountIterator(book); it.hasNext(); ) {
      Account account = it.next();
      Account.AccountType type = account.getAccountType();
      if (type != Account.AccountType.ROOT && (!allowedTypesOnly || filter.getAllowedTypes().contains(type))) {
        accounts.add(account);
      }
    }
    return accounts;
  }
}
