package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Provides a method for getting customization of the Pelnovia application and GUI. To
 * customize the GUI, use the "pelnovia_source_info" Java system property to point to a
 * different source info resource.</p>
 *
 * <p>The default background and foreground colors can be set by using the gui_bg and the
 * gui_fg properties.</p>
 */
public class AppSource {

  /**
   * Starts empty, so every getter falls back to its default when the resource is absent or cannot
   * be read.
   */
  private StreamTable sourceInfo = new StreamTable();

  /**
   * Constructor.
   */
  AppSource() {

    // load the source info resource, which may be redirected via a system property
    String appSourcePath = System.getProperty("pelnovia_source_info", "/com/pelnovia/apps/md/etc/source.info");
    // Any failure while opening or reading is only logged. The constructor never throws, and the
    // app carries on with the defaults.
    // A leading "/" makes Class.getResourceAsStream resolve the path from the classpath root; a
    // relative path set through the system property would instead be resolved against this
    // class's package.
    try (InputStream sourceIn = this.getClass().getResourceAsStream(appSourcePath)) {
      // null means the resource was not found; this is reported but is not an error.
      if(sourceIn==null) {
        // source info is not specified
        System.err.println("No app source info available");
      } else {
        sourceInfo.readFrom(sourceIn);
      }
    } catch (Throwable t) {
      System.err.println("Unable to read source information: ");
      t.printStackTrace();
    }
  }

  /**
   * <p>If any of these extensions are shipped as part of Pelnovia, but should
   * not be available for some reason, then reference them here.</p>
   */
  public List<String> getExcludedExtensions() {
    // A null result becomes an empty list, so callers never get null. Arrays.asList gives a
    // fixed-size list, so add or remove throws UnsupportedOperationException.
    String[] excluded = sourceInfo.getStrList("exclude_extensions");
    if(excluded==null) {
      excluded = new String[0];
    }
    return Arrays.asList(excluded);
  }

  /**
   * <p>Some of the built-in Pelnovia features are actually extensions.  Use
   * this method to get a list of their IDs.</p>
   */
  public List<String> getBundledExtensionIDs() {
    // Same null-to-empty rule as getExcludedExtensions.
    String[] bundled = sourceInfo.getStrList("bundled_extensions");
    if(bundled==null) {
      bundled = new String[0];
    }
    return Arrays.asList(bundled);
  }

  /**
   * Get the ID of the default theme
   */
  public String getDefaultThemeID() {
    return sourceInfo.getStr("default_theme", "default");
  }

  public String getUserGuideURL() {
    return sourceInfo.getStr("userguide_url", "https://zaltaria.com/help");
  }

  public String getSupportURL() {
    return  sourceInfo.getStr("support_url", "https://zaltaria.com/help");
  }

  public String getPurchaseURL() {
    return sourceInfo.getStr("purchase_url", "https://zaltaria.com/purchase-2022");
  }

  /**
   * Unlike getPurchaseURL, this value is fixed and ignores any purchase_url entry in the source
   * info.
   */
  public String getDirectPurchaseURL() {
    return "https://zaltaria.com/purchase-2022";
  }

  /**
   * Fixed as well; the source info cannot change it.
   */
  public String getUpgradePurchaseURL() {
    return "https://zaltaria.com/purchase-2022-upgf9b8aacd8bcgaxacr8fn";
  }

  /**
   * <p>The review link, or null if none is configured.</p>
   */
  public String getRatingURL() {
    // Defaults to null, so callers must handle a missing review link.
    return sourceInfo.getStr("review_url", null);
  }

  public String getVendorURL() {
    return sourceInfo.getStr("vendor_url", "https://zaltaria.com/");
  }

  public String getSourceName() {
    return sourceInfo.getStr("source_name", "The Infinite Kind");
  }

  public String getSourceID() {
    return sourceInfo.getStr("source_id", "");
  }

  /**
   * Generic lookup for keys that have no dedicated getter; defaultVal is returned when the key is
   * absent.
   */
  public String getSourceKey(String key, String defaultVal) {
    return sourceInfo.getStr(key, defaultVal);
  }

  public String getAppName() {
    return sourceInfo.getStr("app_name", "Pelnovia");
  }

  public String getAppVersion() {
    return sourceInfo.getStr("app_version", "2022.6");
  }

  /**
   * <p>Name of a string override resource to apply to the Pelnovia resources.</p>
   */
  public String getOverrideResource() {
    // Defaults to null when not configured.
    return sourceInfo.getStr("override_resource", null);
  }

  public String getSplashScreenResource() {
    return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
  }

  /**
   * <p>If set to false then Direct FI access is disabled.</p>
   */
  public boolean getDirectOFXEnabled() {
    // Feature switches here default to true, so a source info without the key leaves the feature
    // on.
    return sourceInfo.getBoolean("ofx_enabled", true);
  }

  public boolean getExtensionsEnabled() {
    return sourceInfo.getBoolean("extensions_enabled", true);
  }

  public boolean getUpdatesEnabled() {
    return sourceInfo.getBoolean("updates_enabled", true);
  }

  /**
   * The default background color for the GUI.
   */
  public int getGUIBackground() {
    // Colors are packed 0xRRGGBB ints. For example, 0xdbdbdb has all three channels at 219, which
    // is a light gray.
    return sourceInfo.getInt("gui_bg", 0xdbdbdb);
  }

  /**
   * The default foreground color for the GUI.
   */
  public int getGUIForeground() {
    return sourceInfo.getInt("gui_fg", 0xffffff);
  }

  /**
   * The color (top when gradient is enabled) custom color for the top panel.
   *
   * <p>Defaults to white.</p>
   */
  public int getTopPanelColorFrom() {
    return sourceInfo.getInt("gui_top_panel_color_from", 0xffffff);
  }

  /**
   * Middle stop of the top-panel gradient; like its neighbours it defaults to white, 0xffffff.
   */
  public int getTopPanelColorMiddle() {
    return sourceInfo.getInt("gui_top_panel_color_middle", 0xffffff);
  }

  /**
   * The color (bottom when gradient is enabled) custom color for the top panel.
   *
   * <p>Defaults to white.</p>
   */
  public int getTopPanelColorTo() {
    return sourceInfo.getInt("gui_top_panel_color_to", 0xffffff);
  }

  /**
   * The color (top when gradient is enabled) custom color for the middle/bottom panel.
   *
   * <p>Defaults to white.</p>
   */
  public int getBottomPanelColorFrom() {
    return sourceInfo.getInt("gui_bottom_panel_color_from", 0xffffff);
  }

  /**
   * The color (bottom when gradient is enabled) custom color for the middle/bottom panel.
   *
   * <p>Defaults to white.</p>
   */
  public int getBottomPanelColorTo() {
    return sourceInfo.getInt("gui_bottom_panel_color_to", 0xffffff);
  }

  /**
   * If true, the custom colors for gradient panels are used.
   */
  public boolean getGradientPanelsEnabled() {
    return sourceInfo.getBoolean("gui_gradient_panels_enabled", false);
  }

  /**
   * Name of a dictionary resource used to override the original text with your own text.
   */
  public String getOverrideDictionary() {
    return sourceInfo.getStr("override_dictionary", null);
  }

  /**
   * The license text resource.
   */
  public String getLicenseResource() {
    return sourceInfo.getStr("license_resource", "/com/pelnovia/apps/md/etc/license.txt");
  }

  /**
   * Enable/disable the license agreement window.
   */
  public boolean getLicenseWindowEnabled() {
    // Off by default, like registration_enabled, unlike most switches here.
    return sourceInfo.getBoolean("license_window_enabled", false);
  }

  /**
   * By default, this is false. However, if it's true, then the app does the first screen
   * "Welcome to Pelnovia, this app isn't registered..." stuff.
   */
  public boolean getRegistrationEnabled() {
    return sourceInfo.getBoolean("registration_enabled", false);
  }

  /**
   * File location for the graphic to place on the first screen.
   */
  public String getStartPageGraphicResource() {
    // Defaults to null, meaning no start-page graphic is set.
    return sourceInfo.getStr("first_screen_img", null);
  }

  /**
   * Color to set the background of the first screen to. Defaults to white.
   */
  public int getStartPageColor() {
    return sourceInfo.getInt("first_screen_color", 0xffffff);
  }

  /**
   * Icon file to use.
   */
  public String getIconResource() {
    return sourceInfo.getStr("app_icon", "/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png");
  }

  /**
   * Shows the stuff to do multiple currencies.
   */
  public boolean getMultiCurrencyEnabled() {
    return sourceInfo.getBoolean("multi_currency", true);
  }

  /**
   * Enables check printing.
   */
  public boolean getCheckPrintingEnabled() {
    return sourceInfo.getBoolean("check_printing", true);
  }

  /**
   * Enables locale changing.
   */
  public boolean getCanChangeLocale() {
    return sourceInfo.getBoolean("can_change_locale", true);
  }

  public boolean getNetworkPreferencesEnabled() {
    return sourceInfo.getBoolean("net_prefs_enabled", true);
  }

  /** Setting to true will show the activate license action on the Help menu
   * @return true if the activate license action should be enabled/shown, false otherwise
   */
  public boolean getActivateLicenseActionAvailable() {
    return sourceInfo.getBoolean("can_activate_license", true);
  }
}
