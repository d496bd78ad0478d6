package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.zaltaria.pelnovia.model.AccountBook;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: its preferences, app source and current account book. main() starts the
 * program on a book folder; a Main built alone starts nothing.
 */
public class Main
{

  private static final int BUILD = 4097;

  private final UserPreferences preferences;
  private final AppSource appSource;
  private final List<AppEventListener> appEventListeners = new CopyOnWriteArrayList<AppEventListener>();
  private AccountBookWrapper currentAccounts = null;
  private BackgroundOpsThread backgroundThread = null;

  public Main()
  {
    preferences = new UserPreferences(Common.getPreferencesFile());
    appSource = new AppSource();
  }

  public int getBuild()
  {
    return BUILD;
  }

  public String getVersion()
  {
    return appSource.getAppVersion();
  }

  public AppSource getAppSource()
  {
    return appSource;
  }

  public UserPreferences getPreferences()
  {
    return preferences;
  }

  /**
   * Opens (or creates) the book in the folder and makes it the current one.
   */
  public AccountBookWrapper openBook(File folder)
    throws Exception
  {
    currentAccounts = AccountBookWrapper.openWrapper(folder);
    return currentAccounts;
  }

  public AccountBookWrapper getCurrentAccounts()
  {
    return currentAccounts;
  }

  public AccountBook getCurrentAccountBook()
  {
    return currentAccounts==null ? null : currentAccounts.getBook();
  }

  public void addAppEventListener(AppEventListener listener)
  {
    appEventListeners.add(listener);
  }

  /**
   * An app URL (pelnovia:...) goes to the app event listeners; any other URL to the desktop
   * browser, or to standard output where there is none.
   */
  public void showURL(String url)
  {
    if(url.startsWith(URLUtil.getPelnoviaURL(""))) {
      for(AppEventListener listener : appEventListeners) {
        listener.handleEvent(url);
      }
      return;
    }
    try {
      if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
    } catch (Exception e) {
      System.err.println("Unable to open "+url+": "+e);
    }
    System.out.println(url);
  }

  /**
   * Starts syncing the current book where it is set up for it, then the background worker with
   * its reminders commit and, with the preference net.auto_download, a net sync.
   */
  BackgroundOpsThread start()
  {
    if(currentAccounts.isSyncingEnabled()) {
      currentAccounts.startSyncing();
    }
    backgroundThread = new BackgroundOpsThread(this);
    backgroundThread.scheduleNextRemindersCommit();
    if(preferences.getBoolSetting("net.auto_download", false)) {
      backgroundThread.scheduleNetSync();
    }
    backgroundThread.start();
    return backgroundThread;
  }

  /**
   * Lets the worker finish its tasks, saves the book and stops syncing.
   */
  void shutdown()
  {
    backgroundThread.waitForAllTasksToFinish();
    currentAccounts.getBook().save();
    currentAccounts.stopSyncing();
    System.err.println("Book saved");
  }

  /**
   * Runs the program on the book folder named by the first argument until it is stopped (Ctrl-C).
   */
  public static void main(String[] args)
    throws Exception
  {
    if(args.length < 1) {
      System.err.println("java com.pelnovia.apps.md.controller.Main <book folder>");
      System.exit(1);
    }
    Common.initialiseDirectories(new PlatformHelper());
    final Main main = new Main();
    File folder = new File(args[0]);
    main.openBook(folder);
    main.start();
    Runtime.getRuntime().addShutdownHook(new Thread(main::shutdown, "Shutdown"));
    System.err.println(main.appSource.getAppName()+" "+main.getVersion()+" running on "+folder+"; Ctrl-C stops it");
  }

}
