package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AcctFilter;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of the accounts of a book that its filter matches, parents before children, each
 * shown as the filter formats it. When a null selection is allowed, a null entry comes first.
 */
public class AccountSelector extends JComboBox<Account>
{
  private final AccountBook book;
  private AcctFilter filter;
  private Account defaultAccount;
  private boolean nullAllowed = false;
  private DefaultComboBoxModel<Account> model;

  public AccountSelector(PelnoviaGUI mdGUI, AccountBook book, AcctFilter filter) {
    this.book = book;
    this.filter = filter;
    setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                    boolean isSelected, boolean hasFocus) {
        return super.getListCellRendererComponent(list, AccountSelector.this.filter.format((Account) value),
                                                   index, isSelected, hasFocus);
      }
    });
    loadAccounts();
  }

  /** Reloads the list, adding or removing the null entry; the selection stays if still listed. */
  public void setNullSelectionAllowed(boolean allowed) {
    nullAllowed = allowed;
    loadAccounts();
  }

  /** Lists the accounts the filter matches and selects the default account. */
  public void setAccountFilter(AcctFilter filter, Account defaultAccount) {
    this.filter = filter;
    this.defaultAccount = defaultAccount;
    loadAccounts();
    selectDefaultAccount();
  }

  /** Selects the first entry that is an account. */
  public void selectFirstAccount() {
    for (int i = 0; i < model.getSize(); i++) {
      if (model.getElementAt(i) != null) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Selects the default account if listed (the null entry, when allowed, for a null default),
   * otherwise the first account.
   */
  public void selectDefaultAccount() {
    if (containsAccount(defaultAccount)) {
      setSelectedItem(defaultAccount);
    } else {
      selectFirstAccount();
    }
  }

  public Account getSelectedAccount() {
    return (Account) getSelectedItem();
  }

  public void setSelectedAccount(Account account) {
    setSelectedItem(account);
  }

  public boolean containsAccount(Account account) {
    return model.getIndexOf(account) >= 0;
  }

  /** Empties the list when its window has gone. */
  public void goneAway() {
    removeAllItems();
  }

  private void loadAccounts() {
    Object selected = model == null ? null : model.getSelectedItem();
    model = new DefaultComboBoxModel<Account>();
    if (nullAllowed) {
      model.addElement(null);
    }
    for (AccountIterator it = new AccountIterator(book); it.hasNext(); ) {
      Account account = it.next();
      if (filter.matches(account)) {
        model.addElement(account);
      }
    }
    model.setSelectedItem(model.getIndexOf(selected) >= 0 ? selected : null);
    setModel(model);
  }
}
