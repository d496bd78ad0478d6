package com.pelnovia.apps.md.controller;

/**
 * Builds the app's own URLs.
 */
public class URLUtil
{

  /**
   * The app URL for the given path, e.g. "pelnovia:netsync" for "netsync".
   */
  public static String getPelnoviaURL(String path)
  {
    return "pelnovia:" + path;
  }

}
