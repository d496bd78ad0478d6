/*
 * Builds a book with two bank accounts, one expense and one income account, and opens a
 * transaction search panel on its root. The tests check that each criterion group switches on when
 * given a value and off when blanked, invalid or reset. Private components are reached by
 * reflection through part(). assertNeutral lists the values every getter returns when no criterion
 * is active.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxnSearchConfigPanelTest {
  @TempDir
  Path dir;
  private TxnSearchConfigPanel panel;
  private Account checking;
  private Account savings;
  private Account food;
  private Account salary;

  private static Account account(AccountBook book, Account.AccountType type, String name) {
    Account account = Account.makeAccount(book, type, book.getRootAccount());
    account.setAccountName(name);
    account.syncItem();
    return account;
  }

  @BeforeEach
  void openPanel() throws Exception {
    Main main = new Main();
    main.openBook(dir.toFile());
    AccountBook book = main.getCurrentAccountBook();
    checking = account(book, Account.AccountType.BANK, "Checking");
    savings = account(book, Account.AccountType.BANK, "Savings");
    food = account(book, Account.AccountType.EXPENSE, "Food");
    salary = account(book, Account.AccountType.INCOME, "Salary");
    panel = new TxnSearchConfigPanel(new PelnoviaGUI(main), book.getRootAccount(), true, true, true);
  }

  @SuppressWarnings("unchecked")
  private <T> T part(String name) throws Exception {
    Field field = TxnSearchConfigPanel.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(panel);
  }

  /**
   * Double.MIN_VALUE is the smallest positive double, not the most negative one, so the neutral
   * minimum amount is just above zero. The date limits are the int extremes.
   */
  private void assertNeutral() {
    assertNull(panel.getAccount());
    assertEquals(Double.MIN_VALUE, panel.getMinimumAmount());
    assertEquals(Double.MAX_VALUE, panel.getMaximumAmount());
    assertNull(panel.getDescription());
    assertEquals(Integer.MIN_VALUE, panel.getMinimumDate());
    assertEquals(Integer.MAX_VALUE, panel.getMaximumDate());
    assertFalse(panel.getTaxDateOnly());
    assertNull(panel.getCheckNum());
    assertNull(panel.getMemo());
    assertTrue(panel.getClearedCleared() && panel.getClearedReconciling() && panel.getClearedUncleared());
    assertEquals(List.of(), panel.getTags());
    assertEquals(TagLogic.OR, panel.getTagLogic());
    assertNull(panel.getCategories());
    assertNull(panel.getCategoriesString());
    assertEquals(AggregateTxnSearch.GroupingType.INTERSECTION, panel.getGroupingType());
  }

  @Test
  void opensUntickedOnTheBooksAccounts() throws Exception {
    assertNeutral();
    AccountSelector accounts = part("acctChoice");
    // The selector starts on the first bank account made, Checking, and does not offer the root
    // account.
    assertEquals(checking, accounts.getSelectedAccount());
    assertFalse(accounts.containsAccount(food.getBook().getRootAccount()));
    // the category list starts with every category ticked, and no bank account in it
    ((JCheckBox) part("categoryBox")).setSelected(true);
    assertEquals(food.getUUID() + "," + salary.getUUID(), panel.getCategoriesString());
  }

  @Test
  void editingTicksAndBlankingUnticks() throws Exception {
    panel.setDescription("rent");
    panel.setCheckNum("101");
    panel.setMemo("june");
    assertEquals("rent", panel.getDescription());
    assertEquals("101", panel.getCheckNum());
    assertEquals("june", panel.getMemo());
    // A description of only whitespace is treated the same as an empty one and reads back as null.
    panel.setDescription(" ");
    panel.setCheckNum("");
    panel.setMemo("");
    assertNull(panel.getDescription());
    assertNull(panel.getCheckNum());
    assertNull(panel.getMemo());

    JTextField amt1 = part("amt1Field");
    // Right after the invalid text "12x" is typed, the amount criterion counts as set. Reading the
    // minimum returns the neutral value and empties the field, after which the criterion is off,
    // so reading the amount is what applies the check.
    amt1.setText("12x");
    assertTrue(panel.hasAmountCriterion());
    assertEquals(Double.MIN_VALUE, panel.getMinimumAmount());
    assertEquals("", amt1.getText());
    assertFalse(panel.hasAmountCriterion());

    ((AccountSelector) part("acctChoice")).setSelectedAccount(savings);
    assertEquals(savings, panel.getAccount());

    ((JCheckBox) part("unclearedCheck")).doClick();
    assertTrue(panel.hasClearedCriterion());
    assertFalse(panel.getClearedCleared());
    assertTrue(panel.getClearedUncleared());

    // the "none" link clears the tags and ticks their box
    panel.setTags(List.of("home"), TagLogic.AND);
    ((JCheckBox) part("tagsBox")).setSelected(false);
    JLabel none = find(panel, "None");
    // Listeners are called directly with a synthetic click, so they run at once on this thread
    // instead of through the event queue.
    for (MouseListener l : none.getMouseListeners()) {
      l.mouseClicked(new MouseEvent(none, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }
    assertTrue(panel.hasTagsCriterion());
    assertEquals(List.of(), panel.getTags());

    // the date box follows whether the range differs from the one reset() left
    panel.reset();
    DateRangeChooser dates = part("dateRanger");
    dates.setOption(DateRangeOption.DR_ALL_DATES.getResourceKey());
    assertEquals(19000101, panel.getMinimumDate());
    dates.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
    assertFalse(panel.hasDateCriterion());
  }

  /**
   * Depth-first search for the first label whose text contains the given text; returns null when
   * none matches.
   */
  private static JLabel find(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof JLabel && ((JLabel) child).getText().contains(text)) {
        return (JLabel) child;
      }
      if (child instanceof Container) {
        JLabel found = find((Container) child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  void resetUnticksEveryCriterion() throws Exception {
    // Sets every criterion group to a non-neutral value so that reset() must clear each one.
    panel.setAmounts(12.5, 99);
    panel.setCustomDates(20240101, 20240630);
    panel.setClearedFlags(false, true, false);
    panel.setTags(List.of("home", "work"), TagLogic.EXACT);
    panel.setGroupingType(AggregateTxnSearch.GroupingType.UNION);
    panel.reset();
    assertNeutral();
  }
}
