package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.pelnovia.model.Account;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

/**
 * A list of check boxes, one for each account of its filter's full list. The ticked ones are the
 * accounts the filter includes: ticking or unticking a box includes or excludes its account.
 */
public class AccountSelectList
{
  private final Box listPanel = Box.createVerticalBox();
  private final JScrollPane view = new JScrollPane(listPanel);
  private AccountFilter filter;

  public AccountSelectList(PelnoviaGUI mdGUI) {
  }

  /** Shows the accounts of the filter, which may be null for none. */
  public void setAccountFilter(AccountFilter filter) {
    this.filter = filter;
    layoutComponentUI();
  }

  public AccountFilter getAccountFilter() {
    return filter;
  }

  public int getSelectedCount() {
    int count = 0;
    for (Account account : accounts()) {
      if (filter.filter(account)) {
        count++;
      }
    }
    return count;
  }

  public Component getView() {
    return view;
  }

  /** Builds the check boxes again from the filter. */
  public void layoutComponentUI() {
    listPanel.removeAll();
    AccountFilter boxFilter = filter;
    for (Account account : accounts()) {
      JCheckBox box = new JCheckBox(account.getFullAccountName(), boxFilter.filter(account));
      box.addActionListener(e -> {
        if (box.isSelected()) {
          boxFilter.include(account);
        } else {
          boxFilter.exclude(account);
        }
      });
      listPanel.add(box);
    }
    view.revalidate();
    view.repaint();
  }

  private List<Account> accounts() {
    return filter == null ? new ArrayList<Account>() : filter.getFullList().getFullAccountList();
  }
}
