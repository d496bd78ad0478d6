package com.pelnovia.apps.md.view.gui;

/**
 * How the tags of a search match a transaction's tags: all of them, any of them, or exactly them.
 */
public enum TagLogic
{
  AND,
  OR,
  EXACT
}
