package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.zaltaria.pelnovia.model.AccountBook;

/**
 * What the views of the program need: the preferences, the strings and the current book of a Main.
 */
public class PelnoviaGUI implements MDResourceProvider
{
  private final Main main;
  private final Resources resources = new Resources();

  public PelnoviaGUI(Main main) {
    this.main = main;
  }

  public UserPreferences getPreferences() {
    return main.getPreferences();
  }

  public Resources getResources() {
    return resources;
  }

  public AccountBook getCurrentBook() {
    return main.getCurrentAccountBook();
  }

  @Override
  public MDStrings strings() {
    return resources.strings();
  }
}
