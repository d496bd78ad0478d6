/*
 * Keeps a list of MDActions and shows each one as an underlined blue label with a hand cursor that
 * runs the action when clicked. addLabel only records an action; nothing shows until layoutUI
 * builds the labels.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.MDAction;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A row of labels that look like links; clicking one runs its action.
 */
public class ClickLabelListPanel extends JPanel
{
  private final List<MDAction> actions = new ArrayList<MDAction>();

  public ClickLabelListPanel() {
    super(new FlowLayout(FlowLayout.LEFT, 8, 0));
  }

  public void addLabel(MDAction action) {
    actions.add(action);
  }

  /** Shows a label for each action added, in order. */
  public void layoutUI() {
    // Removing the old labels first lets layoutUI be called again after more actions are added
    // without showing any label twice.
    removeAll();
    for (MDAction action : actions) {
      JLabel label = new JLabel("<html><u>" + action.getValue(Action.NAME) + "</u></html>");
      label.setForeground(Color.BLUE);
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // The event's source is the label, and its command is the action's ACTION_COMMAND_KEY,
          // which MDAction sets from the command it was made with.
          action.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED,
                                                 (String) action.getValue(Action.ACTION_COMMAND_KEY)));
        }
      });
      add(label);
    }
    revalidate();
  }
}
