/*
 * Key strings InstitutionInfo uses to read fields from a SyncRecord.
 */
package com.zaltaria.pelnovia.online;

public class OnlineKeys {

  public static final String INSTITUTION_NAME = "name";
  public static final String INSTITUTION_LOGO = "logo";

  public static final String ID = "id";
  
}
