package com.pelnovia.apps.md.controller;

/**
 * Receives the app events (pelnovia: URLs) that Main.showURL passes on.
 */
public interface AppEventListener
{
  public void handleEvent(String appEvent);
}
