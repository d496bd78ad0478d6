package com.zaltaria.pelnovia.model;

/**
 * The dates from a start to an end date, both included (yyyymmdd); equal by value.
 */
public class DateRange {
  private final int startDateInt;
  private final int endDateInt;

  public DateRange(int startDateInt, int endDateInt) {
    this.startDateInt = startDateInt;
    this.endDateInt = endDateInt;
  }

  public int getStartDateInt() {
    return startDateInt;
  }

  public int getEndDateInt() {
    return endDateInt;
  }

  public boolean containsInt(int date) {
    return date >= startDateInt && date <= endDateInt;
  }

  /** True if the two ranges share a date. */
  public boolean overlap(DateRange other) {
    return startDateInt <= other.endDateInt && other.startDateInt <= endDateInt;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof DateRange && ((DateRange)obj).startDateInt == startDateInt
        && ((DateRange)obj).endDateInt == endDateInt;
  }

  @Override
  public int hashCode() {
    return startDateInt * 31 + endDateInt;
  }
}
