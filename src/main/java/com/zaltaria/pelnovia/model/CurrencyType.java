package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A currency or security. Its record holds the code "id_string", the "decimal_places", the current
 * "rate" (units of this currency per unit of the base currency), dated rates (sublist "rates",
 * each "date" and "rate") and stock splits (sublist "splits", each "date" and "ratio", the new
 * units per old unit).
 */
public class CurrencyType extends PelnoviaSyncableItem {
  public static final String SYNCABLE_TYPE_VALUE = "curr";

  public CurrencyType(AccountBook book) {
    super(book);
  }

  @Override
  public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  public String getIDString() {
    return getParameter("id_string", "");
  }

  public void setIDString(String idString) {
    setParameter("id_string", idString);
  }

  public int getDecimalPlaces() {
    return getIntParameter("decimal_places", 2);
  }

  public void setDecimalPlaces(int decimalPlaces) {
    setParameter("decimal_places", decimalPlaces);
  }

  public void setRate(double rate) {
    setParameter("rate", String.valueOf(rate));
  }

  /** The newest dated rate on or before the date, else the current rate (1 where none is set). */
  public double getRate(int date) {
    int rateDate = 0;
    String rate = getParameter("rate", "1");
    for (SyncRecord rec : info.getSublist("rates")) {
      int recDate = (int)rec.getLong("date", 0);
      if (recDate <= date && recDate > rateDate) {
        rateDate = recDate;
        rate = rec.getStr("rate", rate);
      }
    }
    return Double.parseDouble(rate);
  }

  public void addDatedRate(int date, double rate) {
    addDated("rates", date, "rate", rate);
  }

  /** Records a stock split on the date: each unit held before becomes ratio units. */
  public void addStockSplit(int date, double ratio) {
    addDated("splits", date, "ratio", ratio);
  }

  private void addDated(String listKey, int date, String key, double value) {
    SyncRecord rec = new SyncRecord();
    rec.put("date", date);
    rec.put(key, String.valueOf(value));
    List<SyncRecord> recs = new ArrayList<SyncRecord>(info.getSublist(listKey));
    recs.add(rec);
    info.put(listKey, recs);
    dirty = true;
  }

  /** The product of the ratios of the splits dated after fromDate and on or before toDate. */
  private double splitRatio(int fromDate, int toDate) {
    double ratio = 1;
    for (SyncRecord rec : info.getSublist("splits")) {
      long date = rec.getLong("date", 0);
      if (date > fromDate && date <= toDate) {
        ratio *= Double.parseDouble(rec.getStr("ratio", "1"));
      }
    }
    return ratio;
  }

  /** The value held on the date, in today's units (after the splits since then). */
  public long adjustValueForSplitsInt(int date, long value) {
    return Math.round(value * splitRatio(date, DateUtil.getStrippedDateInt()));
  }

  /** The value held on endDate, in the units of the given earlier date. */
  public long unadjustValueForSplitsInt(int date, long value, int endDate) {
    return Math.round(value / splitRatio(date, endDate));
  }

  /** The amount rounded to this currency's smallest unit. */
  public long getLongValue(double amount) {
    return Math.round(amount * Math.pow(10, getDecimalPlaces()));
  }

  /** The amount with the given decimal character and no grouping, e.g. "-1234.50". */
  public String formatSemiFancy(long amount, char decimalChar) {
    int places = getDecimalPlaces();
    String digits = String.valueOf(Math.abs(amount));
    while (digits.length() <= places) {
      digits = "0" + digits;
    }
    String text = places == 0 ? digits
        : digits.substring(0, digits.length() - places) + decimalChar + digits.substring(digits.length() - places);
    return amount < 0 ? "-" + text : text;
  }
}
