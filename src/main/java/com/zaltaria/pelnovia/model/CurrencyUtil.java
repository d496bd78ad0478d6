package com.zaltaria.pelnovia.model;

/**
 * Currency helpers.
 */
public class CurrencyUtil {
  private CurrencyUtil() {
  }

  /** The amount in the other currency, at the rates in force on the date. */
  public static long convertValue(long amount, CurrencyType from, CurrencyType to, int date) {
    if (from == to) {
      return amount;
    }
    double value = amount / Math.pow(10, from.getDecimalPlaces());
    return to.getLongValue(value / from.getRate(date) * to.getRate(date));
  }
}
