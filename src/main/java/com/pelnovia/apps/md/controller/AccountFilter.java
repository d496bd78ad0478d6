package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which accounts a view includes: every account of an allowed type except those excluded one by
 * one, and those included one by one. Accounts are kept by id.
 */
public class AccountFilter
{
  private final String name;
  private final Set<Account.AccountType> allowedTypes = EnumSet.noneOf(Account.AccountType.class);
  private final Set<String> included = new HashSet<String>();
  private final Set<String> excluded = new HashSet<String>();
  private FullAccountList fullList;

  /** @param name what the filter is for, such as "all_categories" */
  public AccountFilter(String name) {
    this.name = name;
  }

  public void addAllowedType(Account.AccountType type) {
    allowedTypes.add(type);
  }

  public Set<Account.AccountType> getAllowedTypes() {
    return allowedTypes;
  }

  /** Sets the accounts this filter chooses from, as a select list shows them. */
  public void setFullList(FullAccountList fullList) {
    this.fullList = fullList;
  }

  public FullAccountList getFullList() {
    return fullList;
  }

  public boolean filter(Account account) {
    String id = account.getUUID();
    return included.contains(id) || (allowedTypes.contains(account.getAccountType()) && !excluded.contains(id));
  }

  public void include(Account account) {
    excluded.remove(account.getUUID());
    included.add(account.getUUID());
  }

  public void exclude(Account account) {
    included.remove(account.getUUID());
    excluded.add(account.getUUID());
  }

  /** Every account of the book that the filter includes, parents before children. */
  public List<Account> buildIncludedAccountList(AccountBook book) {
    List<Account> accounts = new ArrayList<Account>();
    for (AccountIterator it = new AccountIterator(book); it.hasNext(); ) {
      Account account = it.next();
      if (filter(account)) {
        accounts.add(account);
      }
    }
    return accounts;
  }
}
