package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class to help in the editing of budgets.
 */
public class BudgetItemList implements Iterable<BudgetItem> {
  
  /**
   * Kept in BudgetItem natural order by sortItems; getItem and indexOf positions refer to that
   * order.
   */
  private ArrayList<BudgetItem> items = new ArrayList<BudgetItem>();
  /**
   * Items taken out by removeItem stay here, still undeleted, until saveEdits deletes them.
   */
  private ArrayList<BudgetItem> removedItems = new ArrayList<BudgetItem>();
  private Budget budget = null;
  
  public BudgetItemList(Budget budget, List<BudgetItem> itemList) {
    this.budget = budget;
    items.addAll(itemList);
    // Sorting here means index-based access starts in natural order whatever order the caller
    // passed.
    sortItems();
  }
  
  public BudgetItemList(Budget budget) {
    this(budget, budget.getAllItems());
  }
  
  /**
   * Discard any changes made to this list since construction or the last save event,
   * and display all the current budget items. If any changes were unsaved, they are discarded.
   */
  public void reload() {
    // Pending removals are forgotten, so a later saveEdits will not delete them.
    removedItems.clear();
    items.clear();
    items.addAll(budget.getAllItems());
    sortItems();
  }
  
  /**
   * Create a copy of the budget item list that scopes in the context of an unsaved-to-disk
   * budget. This way edits can be made as desired, and then properly saved in a single
   * atomic operation (and also discarded by letting values be garbage collected).
   */
  public BudgetItemList makeEditingCopy() {
    // Items are duplicated from the budget's stored items, not from this list, so unsaved edits
    // and additions made in this list are not carried into the copy.
    ArrayList<BudgetItem> editingItems = new ArrayList<BudgetItem>();
    for(BudgetItem bi : budget.getAllItems()) {
      BudgetItem editItem = (BudgetItem)bi.duplicate();
      editItem.setEditingMode();
      editingItems.add(editItem);
    }
    Budget editingBudget = (Budget)budget.duplicate();
    editingBudget.setEditingMode();
    BudgetItemList editingList = new BudgetItemList(editingBudget, editingItems);
    // Removed items are passed on as the same objects, not duplicates, so saveEdits on the copy
    // deletes them.
    editingList.removedItems.addAll(removedItems);
    return editingList;
  }
  
  public static BudgetItemList makeEditableList(Budget budget) {
    // The intermediate list only supplies the budget's items; the returned copy works on a
    // duplicated, editing-mode budget.
    return new BudgetItemList(budget).makeEditingCopy();
  }
  
  /**
   * Apply any changes that have been made to this list. This list instance can
   * be used after the save operation is complete and this operation has returned, and
   * reloaded to represent the changes stored to disk.
   */
  public void saveEdits() {
    // Only dirty items are written; removed items are deleted next, and the budget itself is
    // synced last.
    for(BudgetItem item : items) {
      if(item.isDirty()) {
        item.syncItem();
      }
    }
    for (BudgetItem item : removedItems) {
      item.deleteItem();
    }
    budget.syncItem();
  }
  
  /**
   * Retrieve the budget that this item list is based upon. An item list cannot exist
   * independently of a budget.
   */
  public Budget getBudget() {
    return budget;
  }
  
  public synchronized void sortItems() {
    Collections.sort(items);
  }

  public int getItemCount() {
    return items.size();
  }
  
  public BudgetItem getItem(int i) {
    return items.get(i);
  }
  
  public BudgetItem[] toArray() {
    return items.toArray(new BudgetItem[items.size()]);
  }
  
  /**
   * Deletion is deferred to saveEdits. Only the first equal entry is removed, and an item not in
   * the list returns false and leaves removedItems unchanged.
   */
  public boolean removeItem(BudgetItem item) {
    if(item == null) {
      throw new NullPointerException("Cannot remove null budget item");
    }
    if(items.remove(item)) {
      removedItems.add(item);
      return true;
    }
    return false;
  }
  
  /**
   * Get the index of the given BudgetItem Object.
   */
  public int indexOf(BudgetItem item) {
    return items.indexOf(item);
  }
  
  /**
   * Create an iterator for the budget items in this list.
   */
  public Iterator<BudgetItem> iterator() {
    // The iterator walks the live list, so calling removeItem during iteration makes ArrayList
    // throw ConcurrentModificationException, and Iterator.remove bypasses removedItems.
    return items.iterator();
  }

  /**
   * Obtain the budget item for the given category, if it exists in the current budget.
   */
  public BudgetItem getBudgetItemForCategory(Account category, BudgetPeriod budgetPeriod) {
    // Returns the first match in list order; items without a transfer account are skipped.
    // budgetPeriod must be non-null.
    for (Iterator<BudgetItem> iter = iterator(); iter.hasNext();) {
      BudgetItem item = iter.next();
      Account accountForItem = item.getTransferAccount();
      if ((accountForItem != null)
              && accountForItem.equals(category)
              && budgetPeriod.overlap(item)
              ) {
        return item;
      }
    }
    return null;
  }

  /**
   * get all budget items for a given account with a given interval
   */
  public List<BudgetItem> getBudgetItemsForAccountAndInterval(Account category, int interval) {
    // Matches only items whose interval equals the given value exactly; order follows the list.
    List<BudgetItem> budgetItems = new ArrayList<BudgetItem>();
    for (Iterator<BudgetItem> iter = iterator(); iter.hasNext();) {
      BudgetItem item = iter.next();
      if (item == null) {
        continue;
      }
      Account accountForItem = item.getTransferAccount();
      if (accountForItem != null && accountForItem.equals(category) && item.getInterval() == interval) {
        budgetItems.add(item);
      }
    }
    return budgetItems;
  }

  /**
   * Obtains all budget items for the given category where the budget item's period overlaps
   * with the given date range. Results are returned unsorted, but all budget items are considered.
   * @param categoryFilter Only budget items for this specific category are included.
   * @param options To decide which items are returned, pass an existing collection for this argument.
   *    It is cleared, then all matching items are added and returned. If null, a new array is constructed
   *    instead.
   */
  public ArrayList<BudgetItem> getBudgetItemsForAccountInRange(Account categoryFilter, DateRange dateRange, ArrayList<BudgetItem> options) {
    // Reusing the caller's list avoids an allocation per call; it is cleared even when nothing
    // matches.
    if(options == null) {
      options = new ArrayList<BudgetItem>();
    } else {
      options.clear();
    }
    for(int i = 0; i < getItemCount(); i++) {
      BudgetItem item = getItem(i);
      if(item == null) {
        continue;
      }
      Account accountForItem = item.getTransferAccount();
      if(accountForItem != null 
            && accountForItem.equals(categoryFilter)
            && dateRange.overlap(item.getDateRange())) {
        options.add(item);
      }
    }
    return options;
  }

  /**
   * Get the total budgeted amount for the given account, relative to the given budget period.
   * @param account the account to get the amount for.
   * @param budgetPeriod the budget period whose date range selects the budget items.
   */
  public long getBudgetedAmount(Account account, BudgetPeriod budgetPeriod)
  {
    if (account == null) {
       throw new IllegalArgumentException("Account can't be null.");
    }
    long amount = 0;

    // Passing null makes each call build a fresh result list.
    List<BudgetItem> budgetItems = getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null);
    for (BudgetItem budgetItem : budgetItems) {
      if (budgetItem == null) {
          continue;
      }
      amount += budgetItem.getAmountRelativeToPeriod(budgetPeriod);
    }
    return amount;

  }
  /**
   * Obtain the actual amount for the account in the given period.
   */
  public long getActualAmount(Account cat, BudgetPeriod budgetPeriod) {
    DateRange dateRange = budgetPeriod.getDateRange();
    TransactionSet transactions = cat.getBook().getTransactionSet();
    TxnSet txnInRange = transactions.getTransactions(
        TxnUtil.getSearch(cat, dateRange)
    );
    long amount = 0;
    // An empty transaction set gives 0.
    if (txnInRange.getSize() > 0) {
      for (Iterator<AbstractTxn> txnIter = txnInRange.iterator(); txnIter.hasNext();) {
        AbstractTxn abstractTxn = txnIter.next();
        amount += abstractTxn.getValue();
      }
    }
    
    return amount;
  }

  /**
   * Get cumulative actual amount for all categories in the given budget period, converted into the
   * given currency type.
   */
  public long getActualAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod, CurrencyType resultCurrency)
  {
    // get all expense categories
    List<Account> accounts = AccountUtil.allMatchesForSearch(budget.getBook().getRootAccount(), Account.AccountType.EXPENSE.filter());
    // loop through those categories and add up the converted actual amounts
    long amount = 0;
    for (Account account : accounts) {
      // Only expense categories are summed, each converted at the rate for the period's start
      // date.
      amount += CurrencyUtil.convertValue(getActualAmount(account, budgetPeriod), account.getCurrencyType(), resultCurrency, budgetPeriod.getStartDate());
    }    
    return amount;
  }
  
  /**
   * Get the total amount budgeted in the given period.
   * @param budgetPeriod the period to use.
   * @return the total amount budgeted.
   */
  public long getBudgetedAmountForAllCategoriesInPeriod(BudgetPeriod budgetPeriod)
  {
    // avoid the creation of temporary collection and iterator objects etc in the common case
    if (getItemCount() == 0) {
      return 0;
    }
    // loop through the budget items and add up the items
    long amount = 0;
    for (BudgetItem budgetItem : items) {
      // Every overlapping item counts, whatever its category, prorated to the period.
      if (budgetPeriod.overlap(budgetItem)) {
        amount += budgetItem.getAmountRelativeToPeriod(budgetPeriod);
      }
    }
    return amount;
  }

  /**
   * Set a budget item for the given account to a given amount, relative to the given budget period.
   *
   * <p>If there is already a budget item for the account, modify that item to have the requested
   * amount and period.  Otherwise, create a new budget item.  If the new amount is zero, then
   * delete the existing budget item, if any.</p>
   *
   * <p>By default, there is no budget item for a category.  If we are clearing the budget amount
   * and there is no budget item, then do nothing.</p>
   * 
   * Changes are made to this instance's budget item list. SyncItem needs to be called on the 
   * budget object after all the desired operations are complete.
   *
   * @param category the category to modify the budget for.
   * @param amount the amount to set; zero will remove an existing budget item, if any.
   * @param budgetPeriod the budget period to set.
   */  
  public void setBudgetedAmount(Account category, long amount, BudgetPeriod budgetPeriod)
  {
    if (category == null) {
       throw new IllegalArgumentException("Neither budget nor account can be null.");
    }
    BudgetItem item = getBudgetItemForCategory(category, budgetPeriod);
    if (item != null) {
       // Zero takes the item out of the list and deletes it straight away instead of waiting for
       // saveEdits.
       if (amount == 0) {
         removeItem(item);
         item.deleteItem();
       }
       else {
         // A negative amount still updates an existing item, although below only a positive amount
         // creates one.
         item.setAmount(amount);
         item.setBudgetPeriod(budgetPeriod);
         item.syncItem();
       }
       return;
    }

    // A zero or negative amount with no existing item changes nothing.
    if (amount > 0) {
       // create a new item
      item = budget.createItem();
      //   initialize it
      item.setTransferAccount(category);
      item.setAmount(amount);
      item.setBudgetPeriod(budgetPeriod);
      items.add(item);
      item.syncItem();
      // The new item is appended, so the list is re-sorted to keep its order.
      sortItems();
    }
  }

  /**
   * The item is appended unsorted and not synced; the caller must set it up and save it.
   */
  public BudgetItem createItem() {
    BudgetItem newItem = budget.createItem();
    items.add(newItem);
    return newItem;
  }

}
