package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.view.gui.MDStrings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The English strings of the views, read from english.properties beside this class.
 */
public class Resources
{
  private final Properties props = new Properties();
  private final MDStrings strings;

  public Resources() {
    try (InputStream in = Resources.class.getResourceAsStream("english.properties")) {
      props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (Exception e) {
      System.err.println("Error reading the strings: " + e);
    }
    strings = new MDStrings(this);
  }

  public MDStrings strings() {
    return strings;
  }

  /** The string of the key; the key itself when there is none. */
  public String getString(String key) {
    return props.getProperty(key, key);
  }

  /** The string as the label of a field: followed by a colon. */
  public String labelify(String str) {
    return str + ":";
  }
}
