/*
 * Holds application-wide constants, such as file extensions, import modes, check-number markers,
 * resource paths, service addresses and the auto-save interval, plus directory state set up at
 * startup. FileExtension turns an extension string or a filename into an enum value.
 * getCountryName resolves two- or three-letter country codes to display names through two tables
 * that static initializers fill. The directory getters return null until
 * initialiseDirectories(helper) has run; that method derives every path from the helper's root and
 * documents paths, creates the directories and empties the temporary directory.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.util.Platform;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Common
{

  // ------------------------------------------------------------------------
  // File Extensions
  // ------------------------------------------------------------------------

  // Account book - can be a directory path or the account book zip file
  public static final String ACCOUNT_BOOK_EXTENSION = ".pelnovia";
  // Account book archive
  public static final String ARCHIVE_FILE_EXTENSION = ".moneydancearchive";
  // Internal account book management file extension
  public static final String ROOT_ACCOUNT_EXTENSION = ".mdinternal";
  // Internal account book management file located inside active account book directory
  public static final String ROOT_ACCOUNT_FILE = "root" + ROOT_ACCOUNT_EXTENSION;
  // Subdirectory of Pelnovia data directory for checkpoints
  public static final String ACCOUNT_BOOK_CHECKPOINT_SUBDIR = "checkpt";
  // Subdirectory of Pelnovia data directory for attachments
  public static final String ACCOUNT_BOOK_ATTACHMENTS_SUBDIR = "attach";
  // Old .md data file type (no longer used)
  public static final String OLD_FILE_EXTENSION = ".md";

  /**
   * Each constant stores its extension without a leading dot and in lower case; lookups normalise
   * their input the same way, so case and leading dots don't matter.
   */
  public static enum FileExtension {
    XML("xml"),
    MD_XML("moneydancexml"),
    MD_ACCOUNT_BOOK("pelnovia"),
    MD_ARCHIVE("moneydancearchive"),
    MD_ROOT_FILE("mdinternal"),
    MD_OLD_FILE("md"),
    QIF("qif");

    private String stringValue;

    private FileExtension(String stringValue) {
      this.stringValue = stringValue;
    }

    /**
     * Trims, lower-cases and strips every leading dot, then compares the whole string, so " ..QIF
     * " becomes "qif" and matches QIF. Null gives false. Because the whole string must match,
     * "moneydancexml" matches MD_XML, not XML.
     */
    public boolean matchesString(String extensionString) {
      if(extensionString==null) {
        return false;
      }
      extensionString = extensionString.trim().toLowerCase();
      while(extensionString.startsWith(".")) {
        extensionString = extensionString.substring(1);
      }
      return extensionString.equalsIgnoreCase(stringValue);
    }

    /**
     * Returns null when the extracted extension is null or no constant matches it.
     */
    public static FileExtension fromFilename(String filename) {
      return fromString(StringUtils.getExtensionFromFilename(filename));
    }

    /**
     * Returns the first constant, in declaration order, that matches, or null if none does; ".QIF"
     * and "qif" both yield QIF.
     */
    public static FileExtension fromString(String extensionString) {
      if(extensionString==null) {
        return null;
      }
      extensionString = extensionString.trim().toLowerCase();
      while(extensionString.startsWith(".")) {
        extensionString = extensionString.substring(1);
      }
      for(FileExtension ext : FileExtension.values()) {
        if(ext.matchesString(extensionString)) {
          return ext;
        }
      }
      return null;
    }
  }
  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // OS specific functionality
  // ------------------------------------------------------------------------

  public static final boolean isMac = Platform.isOSX();

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Import/Export
  // ------------------------------------------------------------------------

  // Transaction import modes
  public static final byte QIF_MODE_TRANSFER = 0;
  public static final byte QIF_MODE_DOWNLOAD = 1;
  // Date format options
  public static final byte QIF_FORMAT_AUTO = 0;
  public static final byte QIF_FORMAT_MMDDYY = 1;
  public static final byte QIF_FORMAT_DDMMYY = 2;
  public static final byte QIF_FORMAT_YYMMDD = 3;
  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Financial Institution Directory and Transaction Prefixes
  // ------------------------------------------------------------------------

  public static final int DEFAULT_SECURITY_DEC_PLACES = 5;

  // Following are options for account check numbering
  /**
   * prefix and suffix denote that the
   * following number should be printed
   */
  public static final String PRINT_CHECKNUM_PREFIX = "{";
  public static final String PRINT_CHECKNUM_SUFFIX = "}";

  /**
   * prefix and suffix denote that a
   * particular number should be assigned.
   */
  public static final String NEXT_CHECKNUM_PREFIX = "<";
  public static final String NEXT_CHECKNUM_SUFFIX = ">";

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Miscellaneous Pelnovia file locations
  // ------------------------------------------------------------------------

  public static final String LICENSE_RSRC = "/com/pelnovia/apps/md/etc/license.txt";
  public static final String HELP_RSRC = "/com/pelnovia/modules/features/palmsync/help_en.html";

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Extension API URLs
  // ------------------------------------------------------------------------

  public static final String EXTENSION_LIST_URL = "https://zaltaria.com/app/md/extensions.dct";
  public static final String EXTENSION_LIST_DEBUG_URL = "https://zaltaria.com/app/md.debug/extensions.dct";
  public static final String FMODULE_URI_PREFIX = "pelnovia:fmodule:";

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // FI Lookup Properties
  // ------------------------------------------------------------------------
  public static final String LOOKUP_FI_BASE_URL = "https://zaltaria.com/app/md/";
  public static final String LOOKUP_FI_ALTERNATE_BASE_URL = "https://zaltaria.com/app/md.debug/";
  public static final String LOOKUP_FI_FILENAME = "fi2004.dict";
  public static final String LOOKUP_FI_SIG_FILENAME = "fi2004.sig";

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Attachments
  // ------------------------------------------------------------------------

  public static final String ATTACHMENT_TAG_PREFIX = "attach.";

  // ------------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // Timers
  // ------------------------------------------------------------------------

  public static final long AUTO_SAVE_INTERVAL_IN_SECONDS = 20;

  // ------------------------------------------------------------------------

  // ========================================================================
  // Globals
  // ========================================================================

  // the following are private so we can make sure they're set properly.
  // ==========================================================================

  private static File rootDir = null;
  /**
   * These fields start null and only initialiseDirectories sets them, so a getter called before
   * initialisation returns null.
   */
  private static File documentsRootDir = null;
  private static File certDir = null;
  private static File pythonDir = null;
  private static File featureModuleDir = null;
  private static File archiveDir = null;
  private static File tempDir = null;
  /**
   * False until setNewInstallation(true) is called; nothing else in this class changes it.
   */
  private static boolean newInstallation = false;

  /**
   * initialiseDirectories sets this to config.dict in the root directory; the file itself is not
   * created here.
   */
  private static File preferencesFile = null;

  // ==========================================================================

  // ==========================================================================
  // Direct FI access
  // ==========================================================================

  public static final List<String> OFX_COUNTRY_CODES = List.of("BEL", "CAN", "CHE", "DEU", "ESP", "FRA", "GBR", "ITA", "NLD", "USA");

  /**
   * Maps three-letter codes to English names and is filled by the static block below when the
   * class loads; it covers the same ten codes as OFX_COUNTRY_CODES.
   */
  public static final Map<String, String> COUNTRY_NAME_TABLE = new HashMap<String, String>();
  static {
    COUNTRY_NAME_TABLE.put("BEL", "Belgium");
    COUNTRY_NAME_TABLE.put("CAN", "Canada");
    COUNTRY_NAME_TABLE.put("CHE", "Switzerland");
    COUNTRY_NAME_TABLE.put("DEU", "Germany");
    COUNTRY_NAME_TABLE.put("ESP", "Spain");
    COUNTRY_NAME_TABLE.put("FRA", "France");
    COUNTRY_NAME_TABLE.put("GBR", "Great Britain");
    COUNTRY_NAME_TABLE.put("ITA", "Italy");
    COUNTRY_NAME_TABLE.put("NLD", "Netherlands");
    COUNTRY_NAME_TABLE.put("USA", "United States of America");
  }
  /**
   * Maps two-letter aliases to the three-letter keys of COUNTRY_NAME_TABLE. The keys are upper
   * case, and lookups are case-sensitive.
   */
  public static final Map<String,String> TWO_LETTER_COUNTRY_MAP = new HashMap<String,String>();
  static {
    TWO_LETTER_COUNTRY_MAP.put("CA", "CAN");
    TWO_LETTER_COUNTRY_MAP.put("US", "USA");
    TWO_LETTER_COUNTRY_MAP.put("BE", "BEL");
    TWO_LETTER_COUNTRY_MAP.put("CH", "CHE");
    TWO_LETTER_COUNTRY_MAP.put("DE", "DEU");
    TWO_LETTER_COUNTRY_MAP.put("ES", "ESP");
    TWO_LETTER_COUNTRY_MAP.put("FR", "FRA");
    TWO_LETTER_COUNTRY_MAP.put("GB", "GBR");
    // UK is a second alias for GBR alongside GB, so both resolve to Great Britain.
    TWO_LETTER_COUNTRY_MAP.put("UK", "GBR");
    TWO_LETTER_COUNTRY_MAP.put("IT", "ITA");
    TWO_LETTER_COUNTRY_MAP.put("NL", "NLD");
  }
  
  /**
   * Trims the code, translates a known two-letter code, then looks up the name; null gives null,
   * and an unknown code comes back as the trimmed input. Examples: " US " gives USA and then
   * United States of America; "us" is not a key, so "us" is returned; "XYZ" returns "XYZ".
   */
  public static final String getCountryName(String countryCode) {
    if(countryCode==null) {
      return null;
    }
    countryCode = countryCode.trim();
    if(countryCode.length()==2 && TWO_LETTER_COUNTRY_MAP.containsKey(countryCode)) {
      countryCode = TWO_LETTER_COUNTRY_MAP.get(countryCode);
    }
    String val = COUNTRY_NAME_TABLE.get(countryCode);
    if(val==null) {
      return countryCode;
    }
    return val;
  }

  // ==========================================================================

  public static File getDataRootDirectory() {
    // Alias of getRootDirectory(); both return the same field.
    return getRootDirectory();
  }

  /**
   * Retrieve the Pelnovia root data directory
   */
  public static File getRootDirectory() {
    return rootDir;
  }

  /**
   * Get the base "Documents" folder for the Pelnovia data directory
   */
  public static File getDocumentsDirectory() {
    return documentsRootDir;
  }

  public static File getCertificateDirectory() {
    return certDir;
  }

  public static File getFeatureModulesDirectory() {
    return featureModuleDir;
  }

  public static File getArchiveDirectory() {
    return archiveDir;
  }

  public static File getTemporaryDirectory() {
    return tempDir;
  }

  public static File getPythonDirectory() {
    return pythonDir;
  }

  public static boolean isNewInstallation() {
    return newInstallation;
  }

  public static void setNewInstallation(boolean newInstallation) {
    Common.newInstallation = newInstallation;
  }

  public static File getPreferencesFile() {
    return preferencesFile;
  }

  // ==========================================================================

  public static void initialiseDirectories(PlatformHelper helper) {
    // Must run before any directory getter is used. The root and documents paths come from the
    // platform helper, and every other location is a fixed child of the root; calling this again
    // rebinds all the fields and clears tmp again.
    String rootPath = helper.getRootPath();
    rootDir = new File(rootPath);
    preferencesFile = new File(rootPath, "config.dict");
    
    String documentsPath = helper.getDocumentsPath();
    documentsRootDir = new File(documentsPath);
    
    featureModuleDir = new File(rootPath, "fmodules");
    tempDir = new File(rootPath, "tmp");
    certDir = new File(rootPath, "cert");
    pythonDir = new File(rootPath, "python");
    archiveDir = new File(rootPath, "archive");
    
    // make sure the various directories exist
    File dataRootDirectory = getRootDirectory();
    // Unlike the directories after it, this mkdirs call has no try block, so an exception here
    // ends the method before the other directories are made or tmp is cleared.
    if (!dataRootDirectory.exists()) {
      dataRootDirectory.mkdirs();
    }    
    try {
      // Each later directory has its own try block, so a failure creating one still lets the rest
      // be attempted.
      if (!documentsRootDir.exists()) {
        documentsRootDir.mkdirs();
      }
    } catch (Exception ignored) {
    }    
    try {
      if (!featureModuleDir.exists()) {
        featureModuleDir.mkdirs();
      }
    } catch (Exception ignored) {
    }    
    try {
      if (!archiveDir.exists()) {
        archiveDir.mkdirs();
      }
    } catch (Exception ignored) {
    }    
    try {
      if (!tempDir.exists()) {
        tempDir.mkdirs();
      }
    } catch (Exception ignored) {
    }    
    try {
      if (!pythonDir.exists()) {
        pythonDir.mkdirs();
      }
    } catch (Exception ignored) {
    }
    // Clear out the temporary directory
    try {
      // File.list returns null when tmp is not a directory or cannot be read, and then nothing is
      // deleted.
      String[] tempFiles = tempDir.list();
      if(tempFiles!=null) {
        for(int i=0; i<tempFiles.length; i++) {
          try {
            // Only direct entries of tmp are deleted. File.delete reports most failures, such as a
            // non-empty subdirectory, by returning false, which is ignored here; the message
            // prints only when an exception is thrown.
            new File(tempDir, tempFiles[i]).delete();
          } catch (Exception e) {
            System.err.println("Couldn't delete: "+tempFiles[i]);
          }
        }
      }
    } catch(Exception ignored) {
    }
  }
}
