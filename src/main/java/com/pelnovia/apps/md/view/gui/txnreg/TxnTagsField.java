/*
 * Shows the chosen tags as read-only text and lets the user change them in a dialog of check boxes
 * listing every keyword of the book's transactions plus the tags already chosen. On OK,
 * selectorButtonPressed passes the ticked keywords to setSelectedTags, which copies the list and
 * refreshes the text; getSelectedTags hands out a copy.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The chosen tags, shown as text beside a selector button that offers the keywords used in the
 * book's transactions.
 */
public class TxnTagsField extends JPanel
{
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  private final JTextField tagsText = new JTextField(20);
  private List<String> selectedTags = new ArrayList<String>();

  public TxnTagsField(PelnoviaGUI mdGUI, AccountBook book) {
    super(new BorderLayout(4, 0));
    this.mdGUI = mdGUI;
    this.book = book;
    // Read-only, so the text only changes through setSelectedTags and always matches selectedTags.
    tagsText.setEditable(false);
    JButton selector = new JButton(mdGUI.getResources().getString("txntags.select"));
    selector.addActionListener(e -> selectorButtonPressed());
    add(tagsText, BorderLayout.CENTER);
    add(selector, BorderLayout.EAST);
  }

  /** Asks, in a dialog of check boxes, which of the book's keywords are the chosen tags. */
  public void selectorButtonPressed() {
    // Seeding with the chosen tags keeps a tag offered even when no transaction uses it any more;
    // the TreeSet sorts keywords and drops duplicates.
    Set<String> keywords = new TreeSet<String>(selectedTags);
    for (AbstractTxn txn : book.getTransactionSet().iterableTxns()) {
      keywords.addAll(txn.getKeywords());
    }
    JPanel boxes = new JPanel(new GridLayout(0, 1));
    for (String keyword : keywords) {
      boxes.add(new JCheckBox(keyword, selectedTags.contains(keyword)));
    }
    int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(boxes), mdGUI.strings().srch_by_tag,
                                               JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // Cancel or closing the dialog leaves the selection as it was.
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    List<String> chosen = new ArrayList<String>();
    // Each component is one of the check boxes added above, in sorted order, so the chosen tags
    // come out sorted.
    for (Component box : boxes.getComponents()) {
      if (((JCheckBox) box).isSelected()) {
        chosen.add(((JCheckBox) box).getText());
      }
    }
    setSelectedTags(chosen);
  }

  public List<String> getSelectedTags() {
    return new ArrayList<String>(selectedTags);
  }

  public void setSelectedTags(List<String> tags) {
    // Copied so the caller's list can change later without touching the field; tags ["a", "b"]
    // show as "a, b".
    selectedTags = new ArrayList<String>(tags);
    tagsText.setText(String.join(", ", selectedTags));
  }

  public void setSelectedTags(String[] tags) {
    setSelectedTags(Arrays.asList(tags));
  }
}
