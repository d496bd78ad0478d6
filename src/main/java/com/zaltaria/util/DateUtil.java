package com.zaltaria.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Helpers for dates held as int yyyymmdd (20261217; 0 means none).
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * The date (yyyymmdd) of the given time stamp in milliseconds, in the local time zone.
     */
    public static int convertLongDateToInt(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return toInt(cal);
    }

    /**
     * Today's date (yyyymmdd) in the local time zone.
     */
    public static int getStrippedDateInt() {
        return convertLongDateToInt(System.currentTimeMillis());
    }

    /**
     * The first day of the month of the given date: 20261217 gives 20261201.
     */
    public static int firstDayInMonth(int date) {
        return (date / 100) * 100 + 1;
    }

    /**
     * Adds the years, then the months, then the days (each may be negative) to the date. A day
     * past the end of the resulting month is moved back to its last day: 20260331 minus one
     * month gives 20260228.
     */
    public static int incrementDate(int date, int years, int months, int days) {
        Calendar cal = new GregorianCalendar(date / 10000, (date / 100) % 100 - 1, date % 100, 12, 0);
        cal.add(Calendar.YEAR, years);
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return toInt(cal);
    }

    private static int toInt(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }
}
