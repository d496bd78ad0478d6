package com.pelnovia.apps.md.controller.time;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.DateUtil;

/**
 * The ranges a date range chooser offers. Each names its string in the resources.
 */
public enum DateRangeOption
{
  DR_ALL_DATES("dr_all_dates"),
  DR_THIS_YEAR("dr_this_year"),
  DR_CUSTOM_DATE("dr_custom_date");

  private final String resourceKey;

  DateRangeOption(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public String getResourceKey() {
    return resourceKey;
  }

  /**
   * The range this option stands for today; null for the custom range, which has no dates of its
   * own.
   */
  public DateRange getDateRange() {
    int year = DateUtil.getStrippedDateInt() / 10000;
    switch (this) {
      case DR_ALL_DATES:
        return new DateRange(19000101, 21001231);
      case DR_THIS_YEAR:
        return new DateRange(year * 10000 + 101, year * 10000 + 1231);
      default:
        return null;
    }
  }
}
