package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's preferences, read from the preferences file (a StreamTable dictionary) when it exists;
 * every setting has a default otherwise.
 */
public class UserPreferences
{

  private StreamTable settings = new StreamTable();
  private List<PreferencesListener> listeners = new CopyOnWriteArrayList<PreferencesListener>();

  UserPreferences(File prefsFile)
  {
    if(prefsFile==null || !prefsFile.isFile()) {
      return;
    }
    try {
      InputStream in = new FileInputStream(prefsFile);
      try {
        settings.readFrom(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      System.err.println("Unable to read preferences from "+prefsFile+": "+e);
    }
  }

  public void addListener(PreferencesListener listener)
  {
    listeners.add(listener);
  }

  public String getSetting(String key, String defaultValue)
  {
    return settings.getStr(key, defaultValue);
  }

  public boolean getBoolSetting(String key, boolean defaultValue)
  {
    return settings.getBoolean(key, defaultValue);
  }

  /**
   * The first character of the "decimal_char" setting, '.' by default.
   */
  public char getDecimalChar()
  {
    String decimal = getSetting("decimal_char", ".");
    return decimal.length() > 0 ? decimal.charAt(0) : '.';
  }

  /**
   * A SimpleDateFormat pattern, from the "date_format" setting.
   */
  public String getDateFormat()
  {
    return getSetting("date_format", "yyyy-MM-dd");
  }

}
