package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StringUtils;

/**
 * The text form of a report's account list: the ids of its accounts, joined by commas.
 */
public class GraphReportUtil
{
  /** The accounts of the filter's full list that it includes, in that list's order. */
  public static String encodeAcctList(AccountFilter filter) {
    StringBuilder sb = new StringBuilder();
    for (Account account : filter.getFullList().getFullAccountList()) {
      if (filter.filter(account)) {
        sb.append(sb.length() == 0 ? "" : ",").append(account.getUUID());
      }
    }
    return sb.toString();
  }

  /**
   * Ticks the listed accounts of the book in the select list; with clearOthers, every other
   * account of the list is unticked.
   */
  public static void selectIndices(AccountBook book, String acctList, AccountSelectList list,
                                   boolean clearOthers) {
    AccountFilter filter = list.getAccountFilter();
    if (clearOthers) {
      for (Account account : filter.getFullList().getFullAccountList()) {
        filter.exclude(account);
      }
    }
    for (String id : StringUtils.splitIntoList(acctList, ',')) {
      Account account = book.getAccountByUUID(id.trim());
      if (account != null) {
        filter.include(account);
      }
    }
    list.setAccountFilter(filter);
  }
}
