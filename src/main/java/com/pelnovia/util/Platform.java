package com.pelnovia.util;

/**
 * Facts about the running system.
 */
public class Platform
{

  public static boolean isOSX()
  {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

}
