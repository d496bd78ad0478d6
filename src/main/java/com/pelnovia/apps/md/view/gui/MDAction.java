package com.pelnovia.apps.md.view.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * An action labelled with a resource string that runs a listener.
 */
public class MDAction extends AbstractAction
{
  private final ActionListener listener;

  private MDAction(String label, String command, ActionListener listener) {
    super(label);
    putValue(ACTION_COMMAND_KEY, command);
    this.listener = listener;
  }

  /** An action with the given command, labelled with the string of the resource key. */
  public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String command, String resourceKey,
                                         ActionListener listener) {
    return new MDAction(mdGUI.getResources().getString(resourceKey), command, listener);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    listener.actionPerformed(e);
  }
}
