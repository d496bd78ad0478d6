/*
 * Exercises the money model against a book opened from a fresh temporary directory in each test.
 * It covers account comparators, searches and filters, default categories, balances, transaction
 * sort orders, references between items, budgets and the upgrade of legacy tags. Helpers build and
 * sync accounts and single-split transactions, and fail the test if a sync does not succeed. Tests
 * that check persistence call reopen, which saves and opens the directory again, and then look
 * their items up again by UUID in the returned book.
 */
package com.zaltaria.pelnovia.model;

import static com.zaltaria.pelnovia.model.Account.AccountType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoneyModelTest {
  /**
   * JUnit gives each test its own directory, so books from different tests never share files.
   */
  @TempDir
  Path dir;

  private AccountBook open() throws Exception {
    return AccountBook.openBook(dir.toFile());
  }

  /**
   * Saves the given book, then opens the same directory again and returns that new instance;
   * callers then look items up by UUID in the result instead of reusing the old objects.
   */
  private AccountBook reopen(AccountBook book) throws Exception {
    book.save();
    return open();
  }

  /**
   * Creates an account of the given type under parent, in parent's book, and fails the test unless
   * the sync succeeds.
   */
  private static Account acct(Account parent, Account.AccountType type, String name) {
    Account acct = Account.makeAccount(parent.getBook(), type, parent);
    acct.setAccountName(name);
    assertTrue(acct.syncItem());
    return acct;
  }

  /** A synced transaction of the given value in acct, its one split in other. */
  private static ParentTxn txn(Account acct, int date, long value, Account other) {
    ParentTxn txn = new ParentTxn(acct.getBook());
    txn.setAccount(acct);
    txn.setDateInt(date);
    // The split gets the negated value, and the balances test shows acct's balance rising by
    // value: a 500 start balance plus a 300 transaction reads 800.
    txn.addSplit(other, -value);
    assertTrue(txn.syncItem());
    return txn;
  }

  /**
   * Copies the set in its iteration order so that order can be compared with List equality.
   */
  private static List<AbstractTxn> list(TxnSet set) {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
    set.forEach(txns::add);
    return txns;
  }

  /**
   * Checks the three name comparators, type filters, searches started at root, at a subtree or at
   * the whole book, lookups by UUID, and how an inactive parent hides its children.
   */
  @Test
  void accountLookupAndOrdering() throws Exception {
    Account root = open().getRootAccount();
    Account apple = acct(root, BANK, "apple");
    Account banana = acct(root, BANK, "Banana");
    Account food = acct(root, EXPENSE, "Aaa food");
    Account sub = acct(banana, BANK, "sub");
    Account old = acct(root, ASSET, "old");
    Account under = acct(old, ASSET, "under");
    // Only old is marked inactive; under stays active, so the check below shows that the exclusion
    // also reaches children.
    old.setAccountIsInactive(true);
    old.syncItem();

    List<Account> accts = new ArrayList<Account>(List.of(apple, sub, food, banana));
    // The order is case-sensitive: the capitalized names come before lowercase apple, and sub sits
    // right after its parent banana even though 's' follows 'a'.
    accts.sort(AccountUtil.ACCOUNT_NAME_COMPARATOR);
    assertEquals(List.of(food, banana, sub, apple), accts);
    // The type comparator puts the three BANK accounts ahead of the EXPENSE one and keeps the
    // case-sensitive name order within a type.
    accts.sort(AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);
    assertEquals(List.of(banana, sub, apple, food), accts);
    // Ignoring case moves apple ahead of banana, while food stays last as the only expense
    // account.
    accts.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);
    assertEquals(List.of(apple, banana, sub, food), accts);

    AcctFilter banks = AccountUtil.getFilterForType(BANK);
    // banana, not apple, which was created earlier, is the first BANK match, and the full result
    // lists sub right after banana.
    assertSame(banana, AccountUtil.firstMatchForSearch(root, banks));
    assertNull(AccountUtil.firstMatchForSearch(apple, AccountUtil.getFilterForType(INCOME)));
    assertEquals(List.of(banana, sub, apple), AccountUtil.allMatchesForSearch(root, banks));
    assertEquals(List.of(banana, sub, apple), AccountUtil.allMatchesForSearch(root.getBook(), banks));
    // A search started at sub includes sub itself.
    assertEquals(List.of(sub), AccountUtil.allMatchesForSearch(sub, banks));
    assertSame(sub, AccountUtil.findAccountWithID(root, sub.getUUID()));
    assertNull(AccountUtil.findAccountWithID(root, null));
    // Lookup covers only the subtree of the starting account, so apple is not found under banana.
    assertNull(AccountUtil.findAccountWithID(banana, apple.getUUID()));

    AcctFilter assets = AccountUtil.getFilterForType(ASSET);
    assertEquals(List.of(old, under), AccountUtil.allMatchesForSearch(root, assets));
    AcctFilter active = AccountUtil.getFilterExcludingInactiveAccounts(assets);
    // under is dropped as well, although only old was marked inactive.
    assertEquals(List.of(), AccountUtil.allMatchesForSearch(root, active));
    // format joins the parent and account names with a colon.
    assertEquals("old:under", active.format(under));
    old.setAccountIsInactive(false);
    old.syncItem();
    // Reactivating and syncing old brings both accounts back through the same filter.
    assertEquals(List.of(old, under), AccountUtil.allMatchesForSearch(root, active));
  }

  /**
   * Checks that a default category and a transfer account are created when none fits, that they
   * persist through a reopen, and that they are otherwise picked from existing accounts by type
   * unless set on the account.
   */
  @Test
  void defaultCategoryAndTransferAccount() throws Exception {
    AccountBook book = open();
    Account bank = acct(book.getRootAccount(), BANK, "bank");
    // bank is the only account, so the lookup creates an EXPENSE transfer account.
    Account made = AccountUtil.getDefaultTransferAcct(bank);
    assertEquals(EXPENSE, made.getAccountType());
    made.deleteItem();
    // Once that account is deleted, the category lookup creates a second expense account rather
    // than returning the deleted one.
    Account cat = AccountUtil.getDefaultCategoryForAcct(bank);
    assertEquals(EXPENSE, cat.getAccountType());
    assertNotSame(made, cat);

    book = reopen(book);
    Account root = book.getRootAccount();
    bank = book.getAccountByUUID(bank.getUUID());
    Account reloaded = book.getAccountByUUID(cat.getUUID());
    // The created category sits directly under root next to bank, and the deleted account did not
    // survive the save.
    assertEquals(List.of(bank, reloaded), root.getSubAccounts());
    assertSame(root, reloaded.getParentAccount());
    assertEquals(EXPENSE, reloaded.getAccountType());
    assertNull(book.getAccountByUUID(made.getUUID()));

    reloaded.deleteItem();
    Account salary = acct(root, INCOME, "salary");
    // With only bank and salary left, the income account is chosen; once rent exists it is
    // returned instead, until bank names salary explicitly.
    assertSame(salary, AccountUtil.getDefaultCategoryForAcct(bank));
    Account rent = acct(root, EXPENSE, "rent");
    assertSame(rent, AccountUtil.getDefaultCategoryForAcct(bank));
    bank.setDefaultCategory(salary);
    assertSame(salary, AccountUtil.getDefaultCategoryForAcct(bank));

    // The transfer choice shifts as new accounts appear: rent, then card, then savings, and an
    // explicit setting overrides all of them.
    assertSame(rent, AccountUtil.getDefaultTransferAcct(bank));
    Account card = acct(root, CREDIT_CARD, "card");
    assertSame(card, AccountUtil.getDefaultTransferAcct(bank));
    Account savings = acct(root, BANK, "savings");
    assertSame(savings, AccountUtil.getDefaultTransferAcct(bank));
    bank.setDefaultTransferAccount(card);
    assertSame(card, AccountUtil.getDefaultTransferAcct(bank));
    // Five children (bank, salary, rent, card and savings) show that no lookup created an account
    // once candidates existed.
    assertEquals(5, root.getSubAccountCount());
  }

  /**
   * Checks balances summed per currency, balances as of a date, dates before the creation date,
   * and a stock split applied to an account's holdings.
   */
  @Test
  void balances() throws Exception {
    AccountBook book = open();
    Account root = book.getRootAccount();
    CurrencyType eur = new CurrencyType(book);
    eur.setIDString("EUR");
    eur.syncItem();
    Account bank = acct(root, BANK, "bank");
    bank.setStartBalance(500);
    bank.setCreationDateInt(20250101);
    bank.syncItem();
    Account euro = acct(root, BANK, "euro");
    euro.setCurrencyType(eur);
    euro.setStartBalance(70);
    euro.syncItem();
    Account salary = acct(root, INCOME, "salary");
    txn(bank, 20250310, 200, salary);
    txn(bank, 20250110, 300, salary);

    Map<CurrencyType, Long> sums = new HashMap<CurrencyType, Long>();
    // Base currency: 500 start + 300 + 200 = 1000; the euro account's 70 is kept under eur, not
    // added in.
    sums.put(book.getCurrencies().getBaseType(), 1000L);
    sums.put(eur, 70L);
    assertEquals(sums, AccountUtil.sumBalancesByCurrency(book, AccountUtil.getFilterForType(BANK)));

    // 800 = 500 start + the 300 dated earlier; the 200 dated after the query date is left out.
    assertEquals(800, AccountUtil.getBalanceAsOfDate(book, bank, 20250215));
    // The 200 counts on its own date, giving 1000 at the third date, while the first date, before
    // both transactions, gives just the 500 start balance.
    assertArrayEquals(new long[] {500, 800, 1000, 1000},
        AccountUtil.getBalancesAsOfDates(book, bank, new int[] {20250105, 20250215, 20250310, 20250401}));
    // A date before the creation date gives 0, while the four-argument form with false returns
    // Long.MIN_VALUE for the same date.
    assertEquals(0, AccountUtil.getBalanceAsOfDate(book, bank, 20241201));
    assertEquals(Long.MIN_VALUE, AccountUtil.getBalanceAsOfDate(book, bank, 20241201, false));

    CurrencyType acme = new CurrencyType(book);
    acme.setDecimalPlaces(0);
    // A split factor of 2, dated between the two share transactions.
    acme.addStockSplit(20250201, 2);
    acme.syncItem();
    Account shares = acct(root, ASSET, "shares");
    shares.setCurrencyType(acme);
    shares.setCreationDateInt(20250101);
    shares.syncItem();
    txn(shares, 20250110, 100, salary);
    txn(shares, 20250301, 50, salary);
    // 250 = 100 doubled by the split + 50 added after it; the dated balances read 100, then 200
    // after the split, then 250.
    assertEquals(250, shares.getBalance());
    assertArrayEquals(new long[] {100, 200, 250},
        AccountUtil.getBalancesAsOfDates(book, shares, new int[] {20250120, 20250215, 20250401}));
  }

  /**
   * Checks how stored codes and field IDs map to sort orders, order inversion, the comparators,
   * sorted insertion into a TxnSet and the investment category comparator.
   */
  @Test
  void transactionOrdering() throws Exception {
    assertSame(TxnSortOrder.DATE_THEN_AMOUNT, TxnSortOrder.fromInt(7, true));
    assertSame(TxnSortOrder.REVERSE_ACCOUNT, TxnSortOrder.fromInt(5, false));
    assertSame(TxnSortOrder.REVERSE_DATE_THEN_AMOUNT, TxnSortOrder.fromInt(10, false));
    // An out-of-range code such as 99 falls back to DATE_THEN_AMOUNT when the flag is true.
    assertSame(TxnSortOrder.DATE_THEN_AMOUNT, TxnSortOrder.fromInt(99, true));
    assertSame(TxnSortOrder.REVERSE_CHECKNUM, TxnSortOrder.fromFieldID("sortby_check#", false));
    // Field IDs match case-sensitively, so the uppercase form falls back as a null ID does, to the
    // ascending or descending date-then-amount order set by the flag.
    assertSame(TxnSortOrder.DATE_THEN_AMOUNT, TxnSortOrder.fromFieldID("SORTBY_CHECK#", true));
    assertSame(TxnSortOrder.REVERSE_DATE_THEN_AMOUNT, TxnSortOrder.fromFieldID(null, false));
    assertSame(TxnSortOrder.DATE, TxnSortOrder.REVERSE_DATE.getInvertedOrder());
    assertSame(TxnSortOrder.REVERSE_DATE, TxnSortOrder.DATE.derivedOrder(false));
    // ACTION has no inverse, so getInvertedOrder returns null.
    assertNull(TxnSortOrder.ACTION.getInvertedOrder());
    assertTrue(TxnSortOrder.REVERSE_TAXDATE_THEN_CHECKNUM.isDateOrder());
    assertFalse(TxnSortOrder.AMOUNT.isDateOrder());

    AccountBook book = open();
    Account root = book.getRootAccount();
    Account bank = acct(root, BANK, "bank");
    Account food = acct(root, EXPENSE, "food");
    ParentTxn t1 = txn(bank, 20250105, -10, food);
    ParentTxn t2 = txn(bank, 20250110, 500, food);
    ParentTxn t3 = txn(bank, 20250110, -20, food);
    ParentTxn t4 = txn(bank, 20250120, -5, food);
    // t2 and t3 share a date; AMOUNT puts the 500 transaction ahead of the -20 one, and
    // REVERSE_AMOUNT does the opposite.
    assertTrue(TxnSortOrder.REVERSE_AMOUNT.compare(t2, t3) > 0);
    assertTrue(TxnSortOrder.AMOUNT.compare(t2, t3) < 0);

    TxnSet byInt = new TxnSet();
    TxnSet byOrder = new TxnSet();
    // The transactions are inserted out of order, with the int constant for one set and the enum
    // for the other, so both overloads are shown keeping their set sorted.
    for (ParentTxn t : List.of(t3, t4, t1, t2)) {
      AccountUtil.insertSortedTransaction(byInt, t, AccountUtil.DATE_THEN_AMOUNT);
      AccountUtil.insertSortedTransaction(byOrder, t, TxnSortOrder.REVERSE_DATE_THEN_AMOUNT);
    }
    assertEquals(List.of(t1, t2, t3, t4), list(byInt));
    assertEquals(List.of(t4, t3, t2, t1), list(byOrder));
    // The return value is the insertion index; the earlier date goes to the front, which moves t2
    // to index 2 for the checks below.
    assertEquals(0, AccountUtil.insertSortedTransaction(byInt, txn(bank, 20250101, 1, food), AccountUtil.DATE));
    assertTrue(AccountUtil.isTransactionSorted(2, t2, byInt, AccountUtil.DATE_THEN_AMOUNT));
    // t2 is in order at index 2, but t4 would not be.
    assertFalse(AccountUtil.isTransactionSorted(2, t4, byInt, AccountUtil.DATE_THEN_AMOUNT));
    assertTrue(AccountUtil.isTransactionSorted(1, t3, byOrder, TxnSortOrder.REVERSE_DATE_THEN_AMOUNT));
    // The same position counts as sorted only under the order the set was built with.
    assertFalse(AccountUtil.isTransactionSorted(1, t3, byOrder, TxnSortOrder.DATE_THEN_AMOUNT));

    AccountUtil.sortTransactions(byOrder, AccountUtil.AMOUNT);
    // AMOUNT sorts the values 500, -5, -10 and -20 from largest to smallest.
    assertEquals(List.of(t2, t4, t1, t3), list(byOrder));

    Account broker = acct(root, INVESTMENT, "broker");
    Account dividends = acct(root, INCOME, "dividends");
    Account misc = acct(root, EXPENSE, "misc");
    ParentTxn i1 = txn(broker, 20250101, 30, dividends);
    ParentTxn i2 = txn(broker, 20250102, -7, misc);
    // i2 gets a second split, into food and flagged as a fee, so it has both a misc split and a
    // fee split.
    i2.addSplit(food, 5).setIsFee(true);
    i2.syncItem();
    ParentTxn i3 = txn(broker, 20250103, 40, bank);
    List<Txn> invest = new ArrayList<Txn>(List.of(i1, i2, i3));
    // With both flags false the order is i3, i2, i1; setting the first flag moves i1 to the front
    // and i2 to the end.
    invest.sort(AccountUtil.getInvestmentCategoryComparator(false, false));
    assertEquals(List.of(i3, i2, i1), invest);
    invest.sort(AccountUtil.getInvestmentCategoryComparator(true, false));
    assertEquals(List.of(i1, i3, i2), invest);
  }

  /**
   * Checks which items count as references to an account, and how the category side and the
   * non-category side of a transaction are found.
   */
  @Test
  void referencesAndCategories() throws Exception {
    AccountBook book = open();
    Account root = book.getRootAccount();
    Account bank = acct(root, BANK, "bank");
    Account savings = acct(bank, BANK, "savings");
    Account food = acct(root, EXPENSE, "food");
    Account car = acct(root, EXPENSE, "car");
    ParentTxn t1 = txn(bank, 20250101, -50, food);
    ParentTxn t2 = txn(savings, 20250102, -20, car);
    ParentTxn t3 = txn(car, 20250103, -15, bank);
    txn(car, 20250104, -5, food);
    Reminder toBank = new Reminder(book);
    toBank.setTransaction(t3);
    toBank.syncItem();
    Reminder unrelated = new Reminder(book);
    unrelated.setTransaction(txn(car, 20250105, -2, food));
    unrelated.syncItem();
    // A reminder with no transaction is synced as well; it does not appear among the references.
    new Reminder(book).syncItem();

    List<PelnoviaSyncableItem> refs = new ArrayList<PelnoviaSyncableItem>();
    AccountUtil.findAllReferencesToAccount(refs, bank);
    // Expected: the transaction in savings, savings itself, t1, the split of t3 that lands in
    // bank, the reminder holding t3, and bank last; the car-to-food transaction and the other two
    // reminders are left out.
    List<PelnoviaSyncableItem> expected = List.of(t2, savings, t1, t3.getSplit(0), toBank, bank);
    assertEquals(expected, refs);
    // A second call on the already-filled list leaves it unchanged, so no duplicates are added.
    AccountUtil.findAllReferencesToAccount(refs, bank);
    assertEquals(expected, refs);

    assertSame(food, AccountUtil.getCategoryFromTxn(t1));
    // Seen from a split, the category is the parent's account, the opposite side from the parent's
    // view.
    assertSame(bank, AccountUtil.getCategoryFromTxn(t1.getSplit(0)));
    ParentTxn multi = new ParentTxn(book);
    multi.setAccount(food);
    multi.addSplit(car, 1);
    multi.addSplit(bank, 2);
    // With two splits there is no single category, so the result is null.
    assertNull(AccountUtil.getCategoryFromTxn(multi));
    // With food as the parent's account there is no non-category either; switching the account to
    // bank gives bank.
    assertNull(AccountUtil.getNonCategoryFromTxn(multi));
    multi.setAccount(bank);
    assertSame(bank, AccountUtil.getNonCategoryFromTxn(multi));
    assertSame(bank, AccountUtil.getNonCategoryFromTxn(t1));
    assertSame(bank, AccountUtil.getNonCategoryFromTxn(t1.getSplit(0)));
    // The bank side is returned whether it is the parent's account or the split's, and a
    // transaction between two expense accounts gives null.
    assertSame(bank, AccountUtil.getNonCategoryFromTxn(t3));
    assertSame(bank, AccountUtil.getNonCategoryFromTxn(t3.getSplit(0)));
    assertNull(AccountUtil.getNonCategoryFromTxn(txn(car, 20250106, -1, food)));
  }

  /**
   * Checks editing a budget through an editable copy, amounts across periods, saving of non-zero
   * items only, actual amounts from transactions, and removal that takes effect only on saveEdits.
   */
  @Test
  void budgetEditing() throws Exception {
    AccountBook book = open();
    Account root = book.getRootAccount();
    Account bank = acct(root, BANK, "bank");
    Account food = acct(root, EXPENSE, "food");
    Account car = acct(root, EXPENSE, "car");
    CurrencyType base = book.getCurrencies().getBaseType();
    base.setDecimalPlaces(2);
    base.syncItem();
    CurrencyType eur = new CurrencyType(book);
    eur.setRate(0.5);
    eur.addDatedRate(20250101, 0.8);
    eur.addDatedRate(20250201, 0.4);
    eur.syncItem();
    car.setCurrencyType(eur);
    car.syncItem();
    Budget budget = new Budget(book);
    budget.syncItem();
    BudgetPeriod jan = new BudgetPeriod(BudgetPeriod.MONTHLY, 20250101);
    BudgetPeriod feb = new BudgetPeriod(BudgetPeriod.MONTHLY, 20250201);
    BudgetPeriod year = new BudgetPeriod(BudgetPeriod.ANNUALLY, 20250101);

    // The editable list works on a copy of the budget, so changes reach budget only through
    // saveEdits.
    BudgetItemList edits = BudgetItemList.makeEditableList(budget);
    assertNotSame(budget, edits.getBudget());
    edits.setBudgetedAmount(food, 300, jan);
    edits.setBudgetedAmount(car, 100, jan);
    edits.setBudgetedAmount(car, 0, feb);
    // Items come back with car ahead of food, even though food was set first.
    assertEquals(List.of(car, food), List.of(edits.getItem(0).getTransferAccount(), edits.getItem(1).getTransferAccount()));
    assertEquals(300, edits.getBudgetedAmount(food, jan));
    // The annual figure is 3600, twelve times the 300 set for jan, while feb reads 0.
    assertEquals(3600, edits.getBudgetedAmount(food, year));
    assertEquals(0, edits.getBudgetedAmount(food, feb));
    // 400 = food's 300 + car's 100 for jan.
    assertEquals(400, edits.getBudgetedAmountForAllCategoriesInPeriod(jan));
    edits.setBudgetedAmount(food, 250, jan);
    // With car set to 0 in both periods, only food's item is stored, as the count of 1 below
    // shows.
    edits.setBudgetedAmount(car, 0, jan);
    edits.saveEdits();

    book = reopen(book);
    budget = (Budget)book.getItemForID(budget.getUUID());
    food = book.getAccountByUUID(food.getUUID());
    car = book.getAccountByUUID(car.getUUID());
    BudgetItemList saved = new BudgetItemList(budget);
    assertEquals(1, saved.getItemCount());
    assertEquals(250, saved.getBudgetedAmount(food, jan));
    assertEquals(0, saved.getBudgetedAmount(car, jan));
    // a new item without its category yet is passed over by the search
    BudgetItemList searching = new BudgetItemList(budget);
    searching.createItem();
    assertEquals(List.of(searching.getItem(0)), searching.getBudgetItemsForAccountAndInterval(food, BudgetPeriod.MONTHLY));

    bank = book.getAccountByUUID(bank.getUUID());
    txn(bank, 20250110, -45, food);
    txn(bank, 20250205, -99, food);
    txn(bank, 20250115, -20, car);
    // Only the 45 counts for food in jan; the 99 is dated in the feb period.
    assertEquals(45, saved.getActualAmount(food, jan));
    // The total is 70, not 45 + 20: car is the only category here held in eur, so its 20 is not
    // counted at face value.
    assertEquals(70, saved.getActualAmountForAllCategoriesInPeriod(jan, book.getCurrencies().getBaseType()));

    BudgetItemList removing = BudgetItemList.makeEditableList(budget);
    assertTrue(removing.removeItem(removing.getItem(0)));
    // removeItem changes only the editable copy, so budget keeps its item until saveEdits.
    assertEquals(1, budget.getAllItems().size());
    removing.saveEdits();
    assertEquals(0, budget.getAllItems().size());
  }

  /**
   * Checks that legacy tag IDs are upgraded to keywords on transactions, splits and reminder
   * transactions, that the legacy parameter is removed, and that a tag can be removed only once
   * nothing refers to it.
   */
  @Test
  void legacyTags() throws Exception {
    AccountBook book = open();
    Account root = book.getRootAccount();
    Account bank = acct(root, BANK, "bank");
    Account food = acct(root, EXPENSE, "food");
    // Tag names are stored on root under the prefix plus the tag ID, and transactions list the IDs
    // between bars.
    root.setParameter(LegacyTxnTags.TAG_PARAM_PREFIX + "1", "Food");
    root.setParameter(LegacyTxnTags.TAG_PARAM_PREFIX + "2", "Work");
    root.syncItem();
    ParentTxn tagged = txn(bank, 20250101, -5, food);
    tagged.setParameter(LegacyTxnTags.TXN_TAG_KEY, "|1|2|");
    tagged.getSplit(0).setParameter(LegacyTxnTags.TXN_TAG_KEY, "|2|");
    tagged.syncItem();
    // template is never synced itself; it reaches the book only through the reminder.
    ParentTxn template = new ParentTxn(book);
    template.setAccount(bank);
    template.addSplit(food, 3).setParameter(LegacyTxnTags.TXN_TAG_KEY, "|1|");
    Reminder reminder = new Reminder(book);
    reminder.setTransaction(template);
    reminder.syncItem();

    LegacyTxnTags tags = new LegacyTxnTags(book);
    tags.upgradeFromLegacyData();
    // reopen saves first, so the keywords below are read back from the saved book.
    book = reopen(book);
    tagged = (ParentTxn)book.getItemForID(tagged.getUUID());
    assertEquals(List.of("Food", "Work"), tagged.getKeywords());
    assertEquals(List.of("Work"), tagged.getSplit(0).getKeywords());
    SplitTxn reminderSplit = ((Reminder)book.getItemForID(reminder.getUUID())).getTransaction().getSplit(0);
    assertEquals(List.of("Food"), reminderSplit.getKeywords());
    for (AbstractTxn txn : List.of(tagged, tagged.getSplit(0), reminderSplit)) {
      assertNull(txn.getParameter(LegacyTxnTags.TXN_TAG_KEY, null));
    }

    tags = new LegacyTxnTags(book);
    tags.upgradeFromLegacyData();
    // Spaces around the string are ignored, the IDs keep their listed order, and ID 9, which has
    // no stored name, is dropped.
    List<LegacyTxnTags.TxnTag> found = tags.getTagsForIDString(" |2|1|9| ");
    assertEquals("[Work, Food]", found.toString());
    assertTrue(tags.getTagsForIDString("").isEmpty());
    assertTrue(tags.getTagsForIDString(null).isEmpty());

    ParentTxn uses = txn(book.getAccountByUUID(bank.getUUID()), 20250102, -1, root);
    uses.getSplit(0).setParameter(LegacyTxnTags.TXN_TAG_KEY, "|2|");
    uses.syncItem();
    reminder = new Reminder(book);
    reminder.setTransaction(template);
    reminder.syncItem();
    // Both removals are refused while uses still carries ID 2 and the new reminder holds template,
    // whose split was tagged with ID 1; after both are deleted each removal succeeds and the IDs
    // no longer resolve.
    assertFalse(tags.removeTag(found.get(0)));
    assertFalse(tags.removeTag(found.get(1)));
    uses.deleteItem();
    reminder.deleteItem();
    assertTrue(tags.removeTag(found.get(0)));
    assertTrue(tags.removeTag(found.get(1)));
    assertTrue(tags.getTagsForIDString("|1|2|").isEmpty());
  }

  /**
   * Checks that a removed tag is saved as removed, so a new LegacyTxnTags on the reopened book
   * finds only the remaining one.
   */
  @Test
  void removedTagStaysRemovedAfterReopen() throws Exception {
    AccountBook book = open();
    Account root = book.getRootAccount();
    root.setParameter(LegacyTxnTags.TAG_PARAM_PREFIX + "1", "Food");
    root.setParameter(LegacyTxnTags.TAG_PARAM_PREFIX + "2", "Work");
    root.syncItem();
    LegacyTxnTags tags = new LegacyTxnTags(book);
    tags.upgradeFromLegacyData();
    assertTrue(tags.removeTag(tags.getTagsForIDString("|2|").get(0)));
    tags = new LegacyTxnTags(reopen(book));
    tags.upgradeFromLegacyData();
    assertEquals("[Food]", tags.getTagsForIDString("|1|2|").toString());
  }
}
