package com.pelnovia.apps.md.controller;

/**
 * Told when the user preferences change.
 */
public interface PreferencesListener
{
  public void preferencesUpdated();
}
