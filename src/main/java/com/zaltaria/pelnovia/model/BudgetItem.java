package com.zaltaria.pelnovia.model;

/**
 * An amount budgeted for one category ("catid") per interval ("interval", a BudgetPeriod
 * constant) from "start_date" to "end_date"; ordered by category, then start date.
 */
public class BudgetItem extends PelnoviaSyncableItem implements Comparable<BudgetItem> {
  public static final String SYNCABLE_TYPE_VALUE = "bgtitm";

  public BudgetItem(AccountBook book) {
    super(book);
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  public Account getTransferAccount() {
    return getAccountParameter(null, "catid", null);
  }

  public void setTransferAccount(Account category) {
    setAccountParameter(null, "catid", category);
  }

  public long getAmount() {
    return getLongParameter("amt", 0);
  }

  public void setAmount(long amount) {
    setParameter("amt", amount);
  }

  public int getInterval() {
    return getIntParameter("interval", BudgetPeriod.MONTHLY);
  }

  public DateRange getDateRange() {
    return new DateRange(getIntParameter("start_date", 0), getIntParameter("end_date", 0));
  }

  /** The item takes the period's interval and dates. */
  public void setBudgetPeriod(BudgetPeriod period) {
    setParameter("interval", period.getInterval());
    setParameter("start_date", period.getDateRange().getStartDateInt());
    setParameter("end_date", period.getDateRange().getEndDateInt());
  }

  /** The amount per interval, prorated to the period's interval: 100 a month is 1200 a year. */
  public long getAmountRelativeToPeriod(BudgetPeriod period) {
    return Math.round((double)getAmount() * BudgetPeriod.perYear(getInterval())
        / BudgetPeriod.perYear(period.getInterval()));
  }

  public int compareTo(BudgetItem other) {
    int cmp = AccountUtil.compareAccountNames(getTransferAccount(), other.getTransferAccount());
    return cmp != 0 ? cmp : getDateRange().getStartDateInt() - other.getDateRange().getStartDateInt();
  }
}
