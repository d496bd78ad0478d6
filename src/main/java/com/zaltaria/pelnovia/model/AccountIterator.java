package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates an account and every account below it, parents before their sub-accounts; for a book,
 * every account under its root, the root included.
 */
public class AccountIterator implements Iterator<Account> {
  private final List<Account> accounts = new ArrayList<Account>();
  private int next = 0;

  public AccountIterator(Account account) {
    add(account);
  }

  public AccountIterator(AccountBook book) {
    this(book.getRootAccount());
  }

  private void add(Account account) {
    if (account == null) {
      return;
    }
    accounts.add(account);
    for (Account sub : account.getSubAccounts()) {
      add(sub);
    }
  }

  public boolean hasNext() {
    return next < accounts.size();
  }

  public Account next() {
    return accounts.get(next++);
  }
}
