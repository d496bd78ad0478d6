package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.view.gui.MDStrings;

/**
 * Gives the strings that views show.
 */
public interface MDResourceProvider
{
  MDStrings strings();
}
