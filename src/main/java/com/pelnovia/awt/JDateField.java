package com.pelnovia.awt;

import com.zaltaria.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.swing.JTextField;

/**
 * A text field holding a date written in a SimpleDateFormat pattern (the preferences' date format).
 */
public class JDateField extends JTextField
{
  private final SimpleDateFormat format;

  public JDateField(String datePattern) {
    super(10);
    format = new SimpleDateFormat(datePattern);
    format.setLenient(false);
  }

  /** The date in the field (yyyymmdd); 0 when the text is no date. */
  public int getDateInt() {
    try {
      return DateUtil.convertLongDateToInt(format.parse(getText().trim()).getTime());
    } catch (ParseException e) {
      return 0;
    }
  }

  /** Shows the date (yyyymmdd); 0 empties the field. */
  public void setDateInt(int date) {
    setText(date == 0 ? "" : format.format(
        new GregorianCalendar(date / 10000, date / 100 % 100 - 1, date % 100).getTime()));
  }
}
