package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A form of rows, each a label or a check box beside its field. Rows are added from the top;
 * incrementColumn() starts a second pair of columns, whose rows begin again at the top.
 */
public class MDFieldPanel extends JPanel
{
  private static final int ROW_GAP = 4;
  private static final int COLUMN_GAP = 16;
  private int column = 0;
  private int row = 0;

  public MDFieldPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
  }

  /** A row with a label, or none when the label is null. */
  public void addRow(String label, Component field) {
    addRow(label, field, true);
  }

  /** @param spaceBelow false puts the next row right under this one */
  public void addRow(String label, Component field, boolean spaceBelow) {
    addRow(label == null ? null : new JLabel(label, SwingConstants.RIGHT), field, 1, spaceBelow);
  }

  public void addRow(JCheckBox check, Component field) {
    addRow(check, field, 1, true);
  }

  /** @param spaceBelow false puts the next row right under this one */
  public void addRow(JCheckBox check, Component field, boolean spaceBelow) {
    addRow(check, field, 1, spaceBelow);
  }

  /** A field that spans the given number of rows; spanning more than one, it also fills them. */
  public void addRow(JCheckBox check, Component field, int rows) {
    addRow(check, field, rows, true);
  }

  private void addRow(JComponent label, Component field, int rows, boolean spaceBelow) {
    int bottom = spaceBelow ? ROW_GAP : 0;
    if (label != null) {
      GridC c = GridC.getc(column, row).insets(0, column == 0 ? 0 : COLUMN_GAP, bottom, 4);
      c.anchor = rows > 1 ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
      add(label, c);
    }
    GridC c = GridC.getc(column + 1, row).wx(1f).insets(0, 0, bottom, 0);
    c.gridheight = rows;
    if (rows > 1) {
      c.fillboth().weighty = 1;
    } else {
      c.fillx();
    }
    add(field, c);
    row += rows;
  }

  public void incrementColumn() {
    column += 2;
    row = 0;
  }
}
