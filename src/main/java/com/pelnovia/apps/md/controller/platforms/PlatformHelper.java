package com.pelnovia.apps.md.controller.platforms;

import java.io.File;

/**
 * Where the program keeps its data: folders under the user's home.
 */
public class PlatformHelper
{

  /**
   * The data root, ~/.pelnovia.
   */
  public String getRootPath()
  {
    return new File(System.getProperty("user.home"), ".pelnovia").getPath();
  }

  /**
   * The documents folder, ~/Documents/Pelnovia.
   */
  public String getDocumentsPath()
  {
    return new File(new File(System.getProperty("user.home"), "Documents"), "Pelnovia").getPath();
  }

}
