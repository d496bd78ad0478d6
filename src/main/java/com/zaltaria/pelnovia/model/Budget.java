package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A budget: its items are the book's budget items that name it ("budgetid").
 */
public class Budget extends PelnoviaSyncableItem {
  public static final String SYNCABLE_TYPE_VALUE = "budget";

  public Budget(AccountBook book) {
    super(book);
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  public List<BudgetItem> getAllItems() {
    List<BudgetItem> items = new ArrayList<BudgetItem>();
    for (SyncableItem item : book.getItemsWithType(BudgetItem.SYNCABLE_TYPE_VALUE)) {
      if (getUUID().equals(((BudgetItem)item).getParameter("budgetid", null))) {
        items.add((BudgetItem)item);
      }
    }
    return items;
  }

  /** A new item of this budget; it is not synced. */
  public BudgetItem createItem() {
    BudgetItem item = new BudgetItem(book);
    item.setParameter("budgetid", getUUID());
    return item;
  }
}
