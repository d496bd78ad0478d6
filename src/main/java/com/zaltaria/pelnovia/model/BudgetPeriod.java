package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

/**
 * One interval of a budget (a week, two weeks, a month or a year) from a start date.
 */
public class BudgetPeriod {
  public static final int WEEKLY = 0;
  public static final int BIWEEKLY = 1;
  public static final int MONTHLY = 2;
  public static final int ANNUALLY = 3;

  private static final int[] PER_YEAR = {52, 26, 12, 1};
  private static final int[][] LENGTH = {{0, 0, 7}, {0, 0, 14}, {0, 1, 0}, {1, 0, 0}};

  private final int interval;
  private final DateRange dateRange;

  public BudgetPeriod(int interval, int startDate) {
    this.interval = interval;
    int[] length = LENGTH[interval];
    this.dateRange = new DateRange(startDate,
        DateUtil.incrementDate(startDate, length[0], length[1], length[2] - 1));
  }

  /** How many of the interval's periods make a year. */
  static int perYear(int interval) {
    return PER_YEAR[interval];
  }

  public int getInterval() {
    return interval;
  }

  public int getStartDate() {
    return dateRange.getStartDateInt();
  }

  public DateRange getDateRange() {
    return dateRange;
  }

  public boolean overlap(BudgetItem item) {
    return dateRange.overlap(item.getDateRange());
  }
}
