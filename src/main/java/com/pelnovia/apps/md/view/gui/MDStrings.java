/*
 * Fills each public field with the resource string keyed by that field's own name, so adding a
 * string takes only a new public field named after its resource key.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;

import java.lang.reflect.Field;

/**
 * The strings the views show: each field holds the resource string of its own name.
 */
public class MDStrings
{
  public String srch_by_acct;
  public String srch_by_amt;
  public String table_column_description;
  public String srch_by_date;
  public String srch_by_checknum;
  public String srch_by_memo;
  public String srch_by_cleared;
  public String srch_by_tag;
  public String table_column_category;
  public String srch_use_tax_date;
  public String srch_op_intersect;
  public String srch_op_union;
  public String combine_criteria;
  public String srch_range0;
  public String srch_range1;
  public String srch_range2;
  public String findAnd_text;
  public String findOr_text;
  public String findExact_text;
  public String cleared;
  public String reconciling;
  public String uncleared;

  public MDStrings(Resources resources) {
    for (Field field : MDStrings.class.getFields()) {
      try {
        // Only IllegalAccessException is caught and reported, and filling goes on with the next
        // field; any other exception from the lookup or the set leaves the constructor.
        field.set(this, resources.getString(field.getName()));
      } catch (IllegalAccessException e) {
        System.err.println("Error setting string " + field.getName() + ": " + e);
      }
    }
  }
}
