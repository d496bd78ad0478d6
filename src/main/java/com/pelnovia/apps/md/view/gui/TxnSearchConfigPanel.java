/*
 * Presents a Swing form for building a transaction search, where each criterion row pairs an
 * enabling checkbox with its input controls. The criterion getters return an open-ended default
 * when their checkbox is off: null, an empty list, an extreme sentinel, or a value that matches
 * everything. Document, item, action and property-change listeners tick a row's checkbox as soon
 * as the user edits that row. The setters restore a saved search. The date setters raise
 * _suppressDateChanges and then record lastDateRange, so moving the chooser from code is not taken
 * as a user edit.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.ClickLabelListPanel;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * One instance listens to every text field's document and to the date chooser, so each edit
 * notification ends up in the checkbox-ticking logic below.
 */
public class TxnSearchConfigPanel extends MDFieldPanel implements DocumentListener, PropertyChangeListener
{
  private final AccountBook book;
  /**
   * Decimal character from the user preferences. It is used both to parse typed amounts and to
   * format amounts written back by setAmounts, so the two directions agree.
   */
  private char dec;

  private PelnoviaGUI mdGUI;
  private JRadioButton unionRadio;
  private JRadioButton intersectRadio;

  private JCheckBox acctSrchBox;
  private JCheckBox amtBox;
  private JCheckBox descBox;
  private JCheckBox dateBox;
  private JCheckBox checkNumBox;
  private JCheckBox memoBox;
  private JCheckBox clearedBox;
  private JCheckBox tagsBox;
  private JCheckBox categoryBox;

  private AccountSelector acctChoice;
  private JTextField amt1Field;
  private JTextField amt2Field;
  private JTextField descField;
  private DateRangeChooser dateRanger;
  /**
   * Baseline range recorded after each date change made from code. propertyChange ticks the date
   * box only when the chooser's range differs from it. The field is null until reset or
   * setCustomDates runs.
   */
  private DateRange lastDateRange;
  /**
   * True only while reset or setCustomDates moves the chooser, so that propertyChange ignores any
   * dateRangeChanged events raised in the meantime.
   */
  private boolean _suppressDateChanges = false;
  private JCheckBox taxDateCheck;
  private JTextField checkNumField;
  private JTextField memoField;
  private JCheckBox clearedCheck;
  private JCheckBox reconcilingCheck;
  private JCheckBox unclearedCheck;
  private SearchTxnTagsField tagField;
  private JRadioButton tagsAnd;
  private JRadioButton tagsExact;
  private JRadioButton tagsOr;
  private AccountSelectList categorySelector;

  public TxnSearchConfigPanel(PelnoviaGUI mdGUI, Account root, boolean horzLayout,
                              boolean showTagCtrls, boolean showCategories) {
    super(mdGUI);
    this.mdGUI = mdGUI;
    this.book = root.getBook();
    
    UserPreferences prefs = mdGUI.getPreferences();
    this.dec = prefs.getDecimalChar();
    Resources res = mdGUI.getResources();
    MDStrings strings = res.strings();

    // Each criterion checkbox puts its text left of the box and aligns right. This lines the check
    // icons up next to the input column, and getLabelWidth measures these checkboxes.
    this.acctSrchBox = new JCheckBox(res.labelify(strings.srch_by_acct));
    acctSrchBox.setHorizontalAlignment(SwingConstants.RIGHT);
    acctSrchBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.amtBox = new JCheckBox(res.labelify(strings.srch_by_amt));
    amtBox.setHorizontalAlignment(SwingConstants.RIGHT);
    amtBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.descBox = new JCheckBox(res.labelify(strings.table_column_description));
    descBox.setHorizontalAlignment(SwingConstants.RIGHT);
    descBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.dateBox = new JCheckBox(res.labelify(strings.srch_by_date));
    dateBox.setHorizontalAlignment(SwingConstants.RIGHT);
    dateBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.checkNumBox = new JCheckBox(res.labelify(strings.srch_by_checknum));
    checkNumBox.setHorizontalAlignment(SwingConstants.RIGHT);
    checkNumBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.memoBox = new JCheckBox(res.labelify(strings.srch_by_memo));
    memoBox.setHorizontalAlignment(SwingConstants.RIGHT);
    memoBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.clearedBox = new JCheckBox(res.labelify(strings.srch_by_cleared));
    clearedBox.setHorizontalAlignment(SwingConstants.RIGHT);
    clearedBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.tagsBox = new JCheckBox(res.labelify(strings.srch_by_tag));
    tagsBox.setHorizontalAlignment(SwingConstants.RIGHT);
    tagsBox.setHorizontalTextPosition(SwingConstants.LEFT);
    this.categoryBox = new JCheckBox(res.labelify(strings.table_column_category));
    categoryBox.setHorizontalAlignment(SwingConstants.RIGHT);
    categoryBox.setHorizontalTextPosition(SwingConstants.LEFT);

    this.amt1Field = new JTextField("", 10);
    this.amt2Field = new JTextField("", 10);
    this.descField = new JTextField("", 25);
    this.dateRanger = new DateRangeChooser(mdGUI);
    this.taxDateCheck = new JCheckBox(strings.srch_use_tax_date);
    
    this.checkNumField = new JTextField("", 10);
    this.memoField = new JTextField("", 25);
    this.tagField = new SearchTxnTagsField(mdGUI);
    
    // Intersection starts selected; the ButtonGroup keeps the two choices exclusive.
    this.intersectRadio = new JRadioButton(strings.srch_op_intersect, true);
    this.unionRadio = new JRadioButton(strings.srch_op_union, false);
    ButtonGroup opGroup = new ButtonGroup();
    opGroup.add(intersectRadio);
    opGroup.add(unionRadio);
    
    // Offers every account except the root and shows full account names. format falls back to the
    // text "null" for a missing account.
    AcctFilter search = new AcctFilter() {
      @Override
      public boolean matches(Account acct) {
        return acct.getAccountType() != Account.AccountType.ROOT;
      }

      @Override
      public String format(Account acct) {
        if (acct == null) {
          return "null";

        } else {
          return acct.getFullAccountName();
        }
      }
    };
    acctChoice = new AccountSelector(mdGUI, book, search);
    // The item listener that ticks acctSrchBox is attached only at the end of the constructor, so
    // this initial selection leaves the account criterion off.
    acctChoice.selectFirstAccount();

    JPanel tmpPanel = new JPanel(new GridBagLayout());
    tmpPanel.add(intersectRadio, GridC.getc(0,0).fillboth().insets(0,0,0,10));
    tmpPanel.add(unionRadio, GridC.getc(1,0).fillboth());
    // The strut takes all spare width (weight 1), which keeps the radio buttons packed to the
    // left.
    tmpPanel.add(Box.createHorizontalStrut(10), GridC.getc(2,0).wx(1f));
    addRow(strings.combine_criteria, tmpPanel, false);

    addRow(acctSrchBox, acctChoice);
    
    // Amount row: a label, the minimum field, a label, the maximum field and a trailing label.
    // Both fields take an equal share of extra width.
    tmpPanel = new JPanel(new GridBagLayout());
    tmpPanel.add(new JLabel(strings.srch_range0+" "), GridC.getc(0,0));
    tmpPanel.add(amt1Field, GridC.getc(1,0).wx(1f).fillx());
    tmpPanel.add(new JLabel(" "+strings.srch_range1+" "), GridC.getc(2,0));
    tmpPanel.add(amt2Field, GridC.getc(3,0).wx(1f).fillx());
    tmpPanel.add(new JLabel(" "+strings.srch_range2), GridC.getc(4,0));
    addRow(amtBox, tmpPanel);

    tmpPanel = new JPanel(new GridBagLayout());
    tmpPanel.add(dateRanger.getChoice(), GridC.getc(0,0).wx(1f).fillx());
    tmpPanel.add(new JLabel(" "+strings.srch_range0+" "), GridC.getc(1,0));
    tmpPanel.add(dateRanger.getStartField(), GridC.getc(2,0).wx(1f).fillx());
    tmpPanel.add(new JLabel(" "+strings.srch_range1+" "), GridC.getc(3,0));
    tmpPanel.add(dateRanger.getEndField(), GridC.getc(4,0).wx(1f).fillx());
    tmpPanel.add(new JLabel(" "+strings.srch_range2), GridC.getc(5,0));
    // should the tax date checkbox be put in?
    if (prefs.getBoolSetting("gen.separate_tax_date", false)) {
      addRow(dateBox, tmpPanel, false);
      addRow((String) null, taxDateCheck);
    } else {
      addRow(dateBox, tmpPanel);
    }

    // buildClearedPanel creates clearedCheck, reconcilingCheck and unclearedCheck, which reset and
    // the cleared getters use later.
    addRow(clearedBox, buildClearedPanel(mdGUI));
    addRow(descBox, descField);
    addRow(checkNumBox, checkNumField);
    addRow(memoBox, memoField);
    // Built even when the tag controls are hidden, because it creates tagsAnd, tagsOr and
    // tagsExact. reset, getTagLogic and setTags dereference those buttons unconditionally.
    JPanel tagLogicPanel = this.buildTagsPanel(mdGUI);

    if (showTagCtrls) {
      addRow(tagsBox, tagField);
      addRow((String) null, tagLogicPanel);
    }
    
    // In a horizontal layout the category selector starts a new column; in a vertical one it
    // follows after an 8-pixel gap.
    if (horzLayout) {
      incrementColumn();
    } else {
      addRow((String) null, Box.createVerticalStrut(8));
    }
    
    // acctSrchBox is still unticked here, so the account-dependent step in buildCategoryFilter
    // adds nothing at construction.
    AccountFilter categoryFilter = buildCategoryFilter(null);
    categorySelector = new AccountSelectList(mdGUI);
    categorySelector.setAccountFilter(categoryFilter);

    if (showCategories) {
      addRow(categoryBox, categorySelector.getView(), horzLayout ? 20 : 1);
      categorySelector.layoutComponentUI();
    }
    
    // Listeners are attached only after the fields hold their initial empty text, so building the
    // form ticks no boxes.
    amt1Field.getDocument().addDocumentListener(this);
    amt2Field.getDocument().addDocumentListener(this);
    descField.getDocument().addDocumentListener(this);
    dateRanger.addPropertyChangeListener(this);
    checkNumField.getDocument().addDocumentListener(this);
    memoField.getDocument().addDocumentListener(this);

    // Any change of the selected account ticks the account box, including changes made from code
    // such as selectDefaultAccount in reset.
    acctChoice.addItemListener((evt) -> {
      acctSrchBox.setSelected(true);
    });

  }

  /**
   * isNullAllowed lets the chooser hold no account. In that case hasAccountCriterion stays false
   * even if the restored box is ticked.
   */
  public void setAccountFilter(AcctFilter search, Account defaultAcct, boolean isNullAllowed)
  {
    boolean isSelected = acctSrchBox.isSelected();
    acctChoice.setNullSelectionAllowed(isNullAllowed);
    acctChoice.setAccountFilter(search, defaultAcct);  // this might clear the selection
    acctSrchBox.setSelected(isSelected);  // so we need to restore it with this
  }
  
  /**
   * Maps the changed document back to its field and sets that row's box to whether the text is
   * non-blank. For example, typing "5" into amt2Field while amt1Field is empty ticks amtBox, and
   * deleting it unticks amtBox again. Documents that match no branch are ignored.
   */
  private void updateSearchBoxes(Document doc)
  {
    if (doc==amt1Field.getDocument() || doc==amt2Field.getDocument()) {
      amtBox.setSelected(!StringUtils.isBlank(this.amt1Field.getText()) ||
                         !StringUtils.isBlank(this.amt2Field.getText()));
    } else if (doc==descField.getDocument()) {
      descBox.setSelected(!StringUtils.isBlank(this.descField.getText()));
    } else if (doc==checkNumField.getDocument()) {
      checkNumBox.setSelected(!StringUtils.isBlank(this.checkNumField.getText()));
    } else if (doc==memoField.getDocument()) {
      memoBox.setSelected(!StringUtils.isBlank(this.memoField.getText()));
    }
  }

  /**
   * Passes the panel's teardown on to the account selector.
   */
  public void goneAway()
  {
    this.acctChoice.goneAway();
  }
  
  /**
   * Values are reset first and the checkboxes last, because setting values fires the listeners
   * that tick boxes. Clearing the boxes at the end undoes those side effects. The category box and
   * category selection are not touched here.
   */
  public void reset()
  {
    this.intersectRadio.setSelected(true);
    this.acctChoice.selectDefaultAccount();
    this.amt1Field.setText("");
    this.amt2Field.setText("");
    this.descField.setText("");
    // The move to "this year" is suppressed and then becomes the new baseline, so only a later
    // change away from this year ticks dateBox.
    _suppressDateChanges = true;
    this.dateRanger.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
    _suppressDateChanges = false;
    this.lastDateRange = this.dateRanger.getDateRange();
    this.taxDateCheck.setSelected(false);
    this.checkNumField.setText("");
    this.memoField.setText("");
    this.clearedCheck.setSelected(true);
    this.reconcilingCheck.setSelected(true);
    this.unclearedCheck.setSelected(true);
    this.tagField.selectNone();
    this.tagsOr.setSelected(true);
    
    this.acctSrchBox.setSelected(false);
    this.amtBox.setSelected(false);
    this.descBox.setSelected(false);
    this.dateBox.setSelected(false);
    this.checkNumBox.setSelected(false);
    this.memoBox.setSelected(false);
    this.clearedBox.setSelected(false);
    this.tagsBox.setSelected(false);
  }
  
  public AggregateTxnSearch.GroupingType getGroupingType()
  {
    // Union is returned only when unionRadio is selected; any other state counts as intersection.
    if (this.unionRadio.isSelected())
      return AggregateTxnSearch.GroupingType.UNION;
    return AggregateTxnSearch.GroupingType.INTERSECTION;
  }

  public void setGroupingType(AggregateTxnSearch.GroupingType combineType) {
    // A null argument falls through to intersection.
    if (combineType == AggregateTxnSearch.GroupingType.UNION) {
      this.unionRadio.setSelected(true);
    } else {
      this.intersectRadio.setSelected(true);
    }
  }
  
  public boolean hasAccountCriterion()
  {
    // Both conditions are needed: the box must be ticked and the chooser must actually hold an
    // account.
    return (this.acctSrchBox.isSelected() && acctChoice.getSelectedAccount() != null);
  }
  
  public Account getAccount()
  {
    if(!hasAccountCriterion()) {
      return null;
    }
    return this.acctChoice.getSelectedAccount();
  }

  public void setAccount(Account account) {
    // Null accounts, and accounts the current filter does not offer, are ignored, so neither the
    // selection nor the box changes.
    if (account == null || !acctChoice.containsAccount(account)) {
      return;
    }
    this.acctChoice.setSelectedAccount(account);
    this.acctSrchBox.setSelected(account != null);
  }
  
  public boolean hasCategoriesCriterion()
  {
    // A ticked box with no category selected is not a criterion.
    return this.categoryBox.isSelected() && categorySelector.getSelectedCount() > 0;
  }

  public AccountFilter getCategories()
  {
    if(!hasCategoriesCriterion()) {
      return null;
    }
    
    return categorySelector.getAccountFilter();
  }

  public void setCategories(AccountFilter categoriesFilter) {
    // Passing null unticks the category box.
    this.categorySelector.setAccountFilter(categoriesFilter);
    this.categoryBox.setSelected(categoriesFilter != null);
  }

  public void setCategories(String categoriesStr) {
    // Ticks the box for any non-empty string. GraphReportUtil decodes the string and applies the
    // selection to categorySelector.
    this.categoryBox.setSelected(!StringUtils.isEmpty(categoriesStr));
    GraphReportUtil.selectIndices(book, categoriesStr, categorySelector, true);
  }

  public String getCategoriesString() {
    // Returns null when there is no category criterion; otherwise returns the selected filter
    // encoded by GraphReportUtil.
    return this.hasCategoriesCriterion() ? GraphReportUtil.encodeAcctList(getCategories()) : null;
  }

  public boolean hasAmountCriterion()
  {
    return this.amtBox.isSelected();
  }
  
  public double getMinimumAmount()
  {
    if (!hasAmountCriterion()) {
      // This sentinel means "no minimum"; setAmounts recognises it and leaves the field alone.
      return Double.MIN_VALUE;
    }

    try {
      return StringUtils.parseDouble(this.amt1Field.getText(), dec);
    } catch (NumberFormatException ignore) {
      this.amt1Field.setText("");
      return Double.MIN_VALUE;
    }
  }
  
  public double getMaximumAmount()
  {
    if (!hasAmountCriterion()) {
      return Double.MAX_VALUE;
    }

    try {
      return StringUtils.parseDouble(this.amt2Field.getText(), dec);
    } catch (NumberFormatException ignore) {
      this.amt2Field.setText("");
      return Double.MAX_VALUE;
    }
  }
  
  public void setAmounts(double minimum, double maximum)
  {
    // Values are rounded through the base currency's long value and formatted with the user's
    // decimal character. Writing the text fires the document listener, which ticks amtBox.
    CurrencyType curr = book.getCurrencies().getBaseType();
    // A sentinel bound leaves that field's current text unchanged rather than clearing it.
    if (minimum!=Double.MIN_VALUE) {
      this.amt1Field.setText(curr.formatSemiFancy(curr.getLongValue(minimum), this.dec));
    }
    if (maximum!=Double.MAX_VALUE) {
      this.amt2Field.setText(curr.formatSemiFancy(curr.getLongValue(maximum), this.dec));
    }
  }
  
  public boolean hasDescriptionCriterion()
  {
    return this.descBox.isSelected();
  }
  
  public String getDescription()
  {
    if (!hasDescriptionCriterion()) {
      return null;
    }

    return this.descField.getText();
  }
  
  public void setDescription(String description)
  {
    // The document listener ticks descBox when this text is non-blank and unticks it when it is
    // blank.
    this.descField.setText(description);
  }
  
  public boolean hasDateCriterion()
  {
    return this.dateBox.isSelected();
  }

  public int getMinimumDate()
  {
    if (!hasDateCriterion()) {
      return Integer.MIN_VALUE;
    }

    // Relies on the chooser's start field being a JDateField; the returned value is that field's
    // integer date.
    return ((JDateField) dateRanger.getStartField()).getDateInt();
  }
  
  public int getMaximumDate()
  {
    if (!hasDateCriterion()) {
      return Integer.MAX_VALUE;
    }

    return ((JDateField) dateRanger.getEndField()).getDateInt();
  }

  /**
   * Set the min and max dates; the "date" check box is selected only if
   * both of them differ from the open-ended sentinel values.
   */
  public void setCustomDates(int minDate, int maxDate)
  {
    // A single open bound discards the other bound too: the chooser falls back to all dates and
    // the box stays as it was.
    boolean isDateCriterionSet = minDate != Integer.MIN_VALUE && maxDate != Integer.MAX_VALUE;
    setCustomDates(minDate, maxDate, isDateCriterionSet);
  }

  public void setDatesToThisYear()
  {
    // This change is not suppressed and lastDateRange is not updated. The box is ticked explicitly
    // regardless.
    dateRanger.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
    dateBox.setSelected(true);
  }

  public void setCustomDates(int minDate, int maxDate, boolean isDateCriterionSet) {
    // Suppression covers only the chooser moves. The resulting range becomes the new baseline, and
    // the box is only ever ticked here, never unticked.
    _suppressDateChanges = true;
    if (isDateCriterionSet) {
      // specific date range has required both min and max
      this.dateRanger.setStartDate(minDate);
      this.dateRanger.setEndDate(maxDate);
    } else {
      this.dateRanger.selectAllDates();
    }
    _suppressDateChanges = false;
    this.lastDateRange = dateRanger.getDateRange();
    if (isDateCriterionSet) {
      setDateCriterionSelected();
    }
  }

  public void setDateCriterionSelected() {
    this.dateBox.setSelected(true);
  }

  public boolean getTaxDateOnly()
  {
    // The tax-date choice counts only while the date criterion is on.
    if (!hasDateCriterion()) {
      return false;
    }
    
    return this.taxDateCheck.isSelected();
  }

  public void setTaxDateOnly(boolean useTaxDate)
  {
    this.taxDateCheck.setSelected(useTaxDate);
  }

  public boolean loadDateRangeFromParameters(SyncRecord settings)
  {
    // Falls back to all dates when the settings hold no range. Because this is not wrapped in
    // _suppressDateChanges, propertyChange handles any resulting dateRangeChanged event as it
    // would a user edit.
    return this.dateRanger.loadFromParameters(settings, DateRangeOption.DR_ALL_DATES);
  }

  public void storeDateRangeToParameters(SyncRecord settings)
  {
    this.dateRanger.storeToParameters(settings);
  }

  public boolean hasCheckNumCriterion()
  {
    return this.checkNumBox.isSelected();
  }
  
  public String getCheckNum()
  {
    if (!hasCheckNumCriterion()) {
      return null;
    }

    return this.checkNumField.getText();
  }
  
  public void setCheckNum(String checkNum)
  {
    // The document listener keeps checkNumBox in step with whether this text is blank.
    this.checkNumField.setText(checkNum);
  }

  public boolean hasMemoCriterion()
  {
    return this.memoBox.isSelected();
  }
  
  public String getMemo()
  {
    if (!hasMemoCriterion()) {
      return null;
    }

    return this.memoField.getText();
  }
  
  public void setMemo(String memo)
  {
    // The document listener keeps memoBox in step with whether this text is blank.
    this.memoField.setText(memo);
  }

  public boolean hasClearedCriterion()
  {
    return this.clearedBox.isSelected();
  }
  
  public boolean getClearedCleared()
  {
    if (!hasClearedCriterion()) {
      // With the cleared criterion off, each of the three status getters returns true, so every
      // status matches.
      return true;  // everything matches
    }

    return this.clearedCheck.isSelected();
  }
  
  public boolean getClearedReconciling()
  {
    if (!hasClearedCriterion()) {
      return true;  // everything matches
    }

    return this.reconcilingCheck.isSelected();
  }
  
  public boolean getClearedUncleared()
  {
    if (!hasClearedCriterion()) {
      return true;  // everything matches
    }

    return this.unclearedCheck.isSelected();
  }

  public void setClearedFlags(boolean cleared, boolean reconciling, boolean uncleared) {
    // Writing the three flags from code fires none of their action listeners, so the criterion box
    // is ticked explicitly here.
    this.clearedCheck.setSelected(cleared);
    this.reconcilingCheck.setSelected(reconciling);
    this.unclearedCheck.setSelected(uncleared);
    this.clearedBox.setSelected(true);
  }

  public boolean hasTagsCriterion()
  {
    return this.tagsBox.isSelected();
  }
  
  public List<String> getTags()
  {
    if (!this.hasTagsCriterion()) {
      // A fresh empty list is returned when the criterion is off, never null.
      return new ArrayList<String>();
    }
    
    return this.tagField.getSelectedTags();
  }
  
  public TagLogic getTagLogic()
  {
    if (!this.hasTagsCriterion()) {
      // OR is also the result when no tag radio is selected.
      return TagLogic.OR;  // matches everything
    }

    if (this.tagsExact.isSelected()) {
      return TagLogic.EXACT;
    }
    if (this.tagsAnd.isSelected()) {
      return TagLogic.AND;
    }

    return TagLogic.OR;
  }

  public void setTags(List<String> tagList, TagLogic tagLogic) {
    // A null list leaves the tags, the logic and the box untouched. Otherwise the box is always
    // ticked, and a logic other than AND or EXACT, including null, selects OR.
    if (tagList==null) {
      return;
    }
    this.tagField.setSelectedTags(tagList);
    if (TagLogic.AND.equals(tagLogic)) {
      this.tagsAnd.setSelected(true);
    } else if (TagLogic.EXACT.equals(tagLogic)) {
      this.tagsExact.setSelected(true);
    } else {
      this.tagsOr.setSelected(true);
    }
    this.tagsBox.setSelected(true);
  }

  /**
   * Insert, remove and attribute changes all go through the same checkbox refresh.
   */
  public void insertUpdate(DocumentEvent e)
  {
    this.updateSearchBoxes(e.getDocument());
  }

  public void removeUpdate(DocumentEvent e)
  {
    this.updateSearchBoxes(e.getDocument());
  }

  public void changedUpdate(DocumentEvent e)
  {
    this.updateSearchBoxes(e.getDocument());
  }

  public int getLabelWidth()
  {
    // Takes the widest preferred width among the eight criterion checkboxes (the category box is
    // not measured). The look-and-feel's check icon width is added when one is defined.
    int maxWidth = acctSrchBox.getPreferredSize().width;
    maxWidth = Math.max(maxWidth, amtBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, descBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, dateBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, checkNumBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, memoBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, clearedBox.getPreferredSize().width);
    maxWidth = Math.max(maxWidth, tagsBox.getPreferredSize().width);
    
    Icon icon = (Icon) UIManager.get("CheckBox.icon");
    if (icon != null) {
      maxWidth += icon.getIconWidth();
    }
    return maxWidth;
  }

  /**
   * <p>Receive notice of property changes, such as from the DateRangeChooser
   *
   * @param   event			a descriptor of what the event was and what it applies to
   */
  public void propertyChange(PropertyChangeEvent event) {
    String name = event.getPropertyName();
    // The date box reflects whether the range now differs from the baseline. After reset, picking
    // all dates ticks it and picking this year again unticks it.
    if ("dateRangeChanged".equals(name) && !_suppressDateChanges) {
      dateBox.setSelected(!dateRanger.getDateRange().equals(lastDateRange));
    }
  }

  
  private class SearchTxnTagsField extends TxnTagsField
  {
    public SearchTxnTagsField(PelnoviaGUI mdGUI)
    {
      // The tag choices come from mdGUI's current book.
      super(mdGUI, mdGUI.getCurrentBook());
    }
    
    @Override
    public synchronized void selectorButtonPressed()
    {
      // Any use of the tag selector ticks the tags criterion, even if the selection ends up
      // unchanged.
      super.selectorButtonPressed();

      TxnSearchConfigPanel.this.tagsBox.setSelected(true);
    }
    
    void selectNone()
    {
      // An empty array clears the selection; repaint shows the change at once.
      this.setSelectedTags(new String[0]);
      this.repaint();
    }
  }
  
  private JPanel buildTagsPanel(MDResourceProvider resources) {
    JPanel supportPanel = new JPanel(new GridBagLayout());

    ClickLabelListPanel clickPanel = new ClickLabelListPanel();
    // "None" clears the tags and ticks the box, so "no tags" becomes an active criterion rather
    // than turning the criterion off.
    MDAction selectNone = MDAction.makeKeyedAction(this.mdGUI, "none", "accountfilter.none", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        TxnSearchConfigPanel.this.tagField.selectNone();
        TxnSearchConfigPanel.this.tagsBox.setSelected(true);
      }
    });
    clickPanel.addLabel(selectNone);
    clickPanel.layoutUI();

    int x = 0;
    supportPanel.add(clickPanel, GridC.getc(x++, 0));
    this.tagsAnd = new JRadioButton(resources.strings().findAnd_text);
    this.tagsOr  = new JRadioButton(resources.strings().findOr_text);
    this.tagsExact = new JRadioButton(resources.strings().findExact_text);
    supportPanel.add(this.tagsAnd, GridC.getc(x++, 0).rightInset(10));
    supportPanel.add(this.tagsOr, GridC.getc(x++, 0).rightInset(10));
    supportPanel.add(this.tagsExact, GridC.getc(x++, 0).rightInset(10));
    supportPanel.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1f));
    ButtonGroup tagBoolean = new ButtonGroup();
    tagBoolean.add(this.tagsAnd);
    tagBoolean.add(this.tagsOr);
    tagBoolean.add(this.tagsExact);
    // OR starts selected, matching the fallback in getTagLogic.
    tagBoolean.setSelected(this.tagsOr.getModel(), true);
    return supportPanel;
  }

  private JPanel buildClearedPanel(MDResourceProvider resources)
  {
    this.clearedCheck = new JCheckBox(resources.strings().cleared);
    // A user click on any of the three status boxes ticks clearedBox. Calls to setSelected from
    // code fire no action event, which is why reset and setClearedFlags set clearedBox themselves.
    clearedCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }
    });
    this.reconcilingCheck = new JCheckBox(resources.strings().reconciling);
    reconcilingCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }
    });
    this.unclearedCheck = new JCheckBox(resources.strings().uncleared);
    unclearedCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }
    });

    // One row of three columns with an 8-pixel horizontal gap.
    JPanel clearedPanel = new JPanel(new GridLayout(1, 3, 8, 0));
    clearedPanel.add(clearedCheck);
    clearedPanel.add(reconcilingCheck);
    clearedPanel.add(unclearedCheck);
    
    return clearedPanel;
  }

  private AccountFilter buildCategoryFilter(AccountFilter existing) {
    // Accepts income, expense, loan and liability accounts, backed by a full list of the book's
    // accounts built with the same filter.
    AccountFilter categoryFilter = new AccountFilter("all_categories");
    categoryFilter.addAllowedType(Account.AccountType.INCOME);
    categoryFilter.addAllowedType(Account.AccountType.EXPENSE);
    categoryFilter.addAllowedType(Account.AccountType.LOAN);
    categoryFilter.addAllowedType(Account.AccountType.LIABILITY);

    FullAccountList fullCategoryList = new FullAccountList(book, categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);

    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      // Carries over earlier exclusions. An account is excluded only if the old filter allowed its
      // type but rejected the account itself. Accounts of types the old filter did not cover keep
      // the default inclusion.
      for (Account account : categoryFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          categoryFilter.exclude(account);
        }
      }
    }

    // While an account criterion is active, every account whose type counts as a category is
    // included, which overrides the exclusions carried over above.
    if (hasAccountCriterion()) {
      for (Account account : fullCategoryList.getFullAccountList()) {
        if (account.getAccountType().isCategory()) {
          categoryFilter.include(account);
        }
      }
    }

    return categoryFilter;
  }

}
