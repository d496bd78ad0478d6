/*
 * Keeps a combo box of DateRangeOption values and two JDateFields in step. Choosing an option
 * writes its dates into the fields, and typing in a field switches the combo to the custom option.
 * Both paths end in rangeChanged, which fires "dateRangeChanged" with the previous and the new
 * range. The updating flag stops each path from setting off the other, and loadFromParameters and
 * storeToParameters keep the option and dates in a SyncRecord.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.JDateField;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A date range: a choice of DateRangeOption beside start and end date fields. Choosing an option
 * fills in its dates, editing a date makes the range custom, and every change of the range fires
 * the property "dateRangeChanged". It starts on all dates.
 */
public class DateRangeChooser
{
  private static final String OPTION_KEY = "date_range.option";
  private static final String START_KEY = "date_range.start";
  private static final String END_KEY = "date_range.end";

  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private final JComboBox<String> choice = new JComboBox<String>();
  private final JDateField startField;
  private final JDateField endField;
  private DateRange lastRange;
  /** True while the chooser itself changes its controls. */
  private boolean updating = false;

  public DateRangeChooser(PelnoviaGUI mdGUI) {
    String datePattern = mdGUI.getPreferences().getDateFormat();
    startField = new JDateField(datePattern);
    endField = new JDateField(datePattern);
    Resources res = mdGUI.getResources();
    // Items are added in enum order, so a combo index equals its option's ordinal; getOption and
    // every setSelectedIndex call rely on that.
    for (DateRangeOption option : DateRangeOption.values()) {
      choice.addItem(res.getString(option.getResourceKey()));
    }
    choice.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        optionChosen();
      }
    });
    DocumentListener edited = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { datesEdited(); }
      public void removeUpdate(DocumentEvent e) { datesEdited(); }
      public void changedUpdate(DocumentEvent e) { datesEdited(); }
    };
    startField.getDocument().addDocumentListener(edited);
    endField.getDocument().addDocumentListener(edited);
    selectAllDates();
  }

  public JComponent getChoice() {
    return choice;
  }

  public JComponent getStartField() {
    return startField;
  }

  public JComponent getEndField() {
    return endField;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  /** Chooses the option of the resource key, filling in its dates; an unknown key changes nothing. */
  public void setOption(String resourceKey) {
    DateRangeOption option = optionFor(resourceKey, getOption());
    // The flag keeps the item listener from running optionChosen, which is then called directly,
    // once. JComboBox sends no SELECTED event when the index is already selected, so choosing the
    // current option again still refills its dates and fires.
    updating = true;
    choice.setSelectedIndex(option.ordinal());
    updating = false;
    optionChosen();
  }

  public DateRange getDateRange() {
    return new DateRange(startField.getDateInt(), endField.getDateInt());
  }

  public void setStartDate(int date) {
    startField.setDateInt(date);
  }

  public void setEndDate(int date) {
    endField.setDateInt(date);
  }

  public void selectAllDates() {
    setOption(DateRangeOption.DR_ALL_DATES.getResourceKey());
  }

  /**
   * Restores the option stored by storeToParameters, with its dates when it is the custom range.
   * @return false if the settings hold no option, which chooses the default option
   */
  public boolean loadFromParameters(SyncRecord settings, DateRangeOption defaultOption) {
    // An absent or unknown stored key falls back to defaultOption, but only an absent one makes
    // the result false. For the custom range the stored dates, 0 when absent, go into the fields,
    // whose edits select the custom option and fire through datesEdited. Other options recompute
    // their dates from today and ignore the stored ones.
    DateRangeOption option = optionFor(settings.getStr(OPTION_KEY, null), defaultOption);
    if (option == DateRangeOption.DR_CUSTOM_DATE) {
      setStartDate((int) settings.getLong(START_KEY, 0));
      setEndDate((int) settings.getLong(END_KEY, 0));
    } else {
      setOption(option.getResourceKey());
    }
    return settings.containsKey(OPTION_KEY);
  }

  public void storeToParameters(SyncRecord settings) {
    DateRange range = getDateRange();
    settings.put(OPTION_KEY, getOption().getResourceKey());
    settings.put(START_KEY, range.getStartDateInt());
    settings.put(END_KEY, range.getEndDateInt());
  }

  private DateRangeOption getOption() {
    return DateRangeOption.values()[choice.getSelectedIndex()];
  }

  private static DateRangeOption optionFor(String resourceKey, DateRangeOption defaultOption) {
    for (DateRangeOption option : DateRangeOption.values()) {
      if (option.getResourceKey().equals(resourceKey)) {
        return option;
      }
    }
    return defaultOption;
  }

  private void optionChosen() {
    if (updating) {
      return;
    }
    // The custom option has no range of its own, so choosing it leaves the typed dates in place.
    DateRange range = getOption().getDateRange();
    if (range != null) {
      // Writing the fields fires their document listeners; with the flag set, datesEdited returns
      // at once instead of switching the choice to custom.
      updating = true;
      startField.setDateInt(range.getStartDateInt());
      endField.setDateInt(range.getEndDateInt());
      updating = false;
    }
    rangeChanged();
  }

  private void datesEdited() {
    if (updating) {
      return;
    }
    // The flag keeps the combo's item listener from running optionChosen for the custom option, so
    // each edit fires rangeChanged only from here.
    updating = true;
    choice.setSelectedIndex(DateRangeOption.DR_CUSTOM_DATE.ordinal());
    updating = false;
    rangeChanged();
  }

  private void rangeChanged() {
    DateRange oldRange = lastRange;
    lastRange = getDateRange();
    // PropertyChangeSupport sends nothing when the old and new ranges are both non-null and equal;
    // the first call, from the constructor, has a null old range.
    changes.firePropertyChange("dateRangeChanged", oldRange, lastRange);
  }
}
