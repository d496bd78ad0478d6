/*
 * Runs queued one-off jobs and three timed jobs on a single named background thread: a network
 * sync, a reminders commit and an auto-save. Callers add Runnables to a shared list, or set one of
 * three due times, and then notify the thread's own monitor. run() drains the list in order, fires
 * each timer that is due, and waits up to ten seconds on that monitor. The auto-save and reminder
 * tasks reschedule themselves in finally blocks, so a failure in one run does not end their cycle.
 * Shutdown goes through stopRunning() or waitForAllTasksToFinish(), which clear allowNewTasks and
 * keepRunning; other threads set these flags and the loop reads them.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;

import java.util.ArrayList;

public class BackgroundOpsThread
  extends Thread
  implements AppEventListener, PreferencesListener
{

  private Main main;
  private UserPreferences prefs;

  private boolean keepRunning = true;
  private boolean allowNewTasks = true;

  private Runnable netSyncTask;
  private Runnable autoSaveTask;
  private Runnable commitRemindersTask;
  /**
   * Queue of one-off jobs, guarded by synchronizing on the list itself. runOnBackgroundThread
   * skips a job equal to one already queued, but the schedule methods add their task without that
   * check.
   */
  private ArrayList<Runnable> runnables = new ArrayList<Runnable>();

  /**
   * Due times in epoch milliseconds, where 0 means nothing is scheduled. The run loop zeroes a
   * value before starting its task, so the task may set a new time.
   */
  private long nextNetSync = 0;
  private long nextAutoSave = 0;
  private long nextAutocommit = 0;

  public BackgroundOpsThread(Main m)
  {
    super("MD Background Ops");
    main = m;
    prefs = m.getPreferences();
    netSyncTask = new DownloadAllTask();
    autoSaveTask = new AutoSaveTask();
    commitRemindersTask = new CommitRemindersTask();
    prefs.addListener(this);
    // Called once here so that an auto-save is scheduled as soon as the thread object exists.
    preferencesUpdated();
    m.addAppEventListener(this);
  }

  public void handleEvent(String appevent)
  {
  }

  public void runOnBackgroundThread(Runnable runnable)
  {
    if(runnable==null) {
      return;
    }
    boolean addedIt = false;
    synchronized(runnables) {
      if(!runnables.contains(runnable)) {
        addedIt = true;
        runnables.add(runnable);
      }
    }

    // Notifies only when a job was actually added; waking the thread ends its wait(10000), so the
    // job runs without waiting out the timeout.
    if(addedIt) {
      synchronized(this) {
        notify();
      }
    }
  }

  public void waitForAllTasksToFinish()
  {
    // The loop below polls isAlive() on this thread, which could never become false if the thread
    // were waiting on itself.
    if(Thread.currentThread().equals(this)) {
      throw new RuntimeException("Error: BackgroundOpsThread.waitForAllTasksToFinish() was called from the backgroundops thread.");
    }
    allowNewTasks = false;
    // Polls every 250 ms. keepRunning is cleared only once the queue is empty, so queued jobs
    // still get drained, and notifyAll ends the thread's timed wait so it sees the change
    // promptly.
    while(isAlive()) {
      if(runnables.size() <= 0) {
        keepRunning = false;
      }
      synchronized(this) {
        notifyAll();
      }
      try {
        sleep(250);
      } catch(InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    keepRunning = false;
  }

  public void preferencesUpdated()
  {
    // Any preference change restarts the countdown to 20 seconds from now, but only when that is
    // earlier than the current due time.
    scheduleAutoSaveInSecondsFromNow(Common.AUTO_SAVE_INTERVAL_IN_SECONDS);
  }

  public void scheduleNetSync()
  {
    nextNetSync = System.currentTimeMillis();
    synchronized(this) {
      notify();
    }
  }

  public void scheduleNextRemindersCommit()
  {
    if(!allowNewTasks) {
      return;
    }

    // 3*60*60 = 10,800 seconds, so nextTime is now + 10,800,000 ms.
    long inXSeconds = 3*60*60; // every 3 hours
    long nextTime = System.currentTimeMillis() + inXSeconds*1000;
    // The due time is only set when unset or moved earlier; a later time is ignored. When it
    // changes, the task is also queued, so it runs on the next pass of the loop as well.
    if( nextAutocommit <= 0 ||
        nextAutocommit > nextTime )
    {
      nextAutocommit = nextTime;
      synchronized(runnables) {
        runnables.add(commitRemindersTask);
      }
      synchronized(this) {
        notify();
      }
    }
  }

  public void scheduleAutoSaveInSecondsFromNow(long inXSeconds)
  {
    if(!allowNewTasks) {
      return;
    }

    // Zero or negative clears the timer, so no timed auto-save fires until it is rescheduled.
    // Example: 20 s gives now + 20,000 ms.
    if(inXSeconds <= 0) {
      nextAutoSave = 0;
    } else {
      long nextTime = System.currentTimeMillis()+(inXSeconds*1000);
      if( nextAutoSave <= 0 ||
          nextAutoSave > nextTime )
      {
        nextAutoSave = nextTime;
        synchronized(runnables) {
          runnables.add(autoSaveTask);
        }
        synchronized(this) {
          notify();
        }
      }
    }
  }

  /**
   * <p>Instructs the background operations thread to finish its current task
   * and stop servicing requests. This is used for shutdown.</p>
   *
   * <p>No more runnables should be posted after this.</p>
   */
  public void stopRunning()
  {
    keepRunning = false;
    allowNewTasks = false;
  }

  public boolean isRunning()
  {
    return isAlive();
  }

  public void run()
  {
    // The outer condition lets a pass start while queued jobs remain, but the keepRunning checks
    // inside break out once that flag is false, after one drain of the queue.
    while(( keepRunning) ||
          (runnables.size() > 0) )
    {
      try {

        while(true) {

          // Jobs are taken first-in first-out, one at a time under the lock, and run outside it so
          // other threads can keep adding work while a job runs.
          Runnable nextRunnable = null;
          synchronized(runnables) {
            if(runnables.size() > 0) {
              nextRunnable = runnables.get(0);
              runnables.remove(0);
            }
          }
          if(nextRunnable==null) {
            break;
          }

          try {
            nextRunnable.run();
          }
          catch(Throwable t) {
            System.err.println("Runnable crashed: "+t.getLocalizedMessage());
            t.printStackTrace(System.err);
          }
        }
      } catch(Throwable t) {
        t.printStackTrace(System.err);
      }

      if(!keepRunning) {
        break;
      }
      // now is read once, so all three timers are compared against the same instant and fire in
      // the order net sync, reminders, auto-save.
      long now = System.currentTimeMillis();

      try {
        if(allowNewTasks && nextNetSync != 0 && nextNetSync <= now)
        {
          nextNetSync = 0;
          netSyncTask.run();
        }
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }

      if(!keepRunning) {
        break;
      }

      try {
        if(allowNewTasks && nextAutocommit != 0 && nextAutocommit <= now)
        {
          nextAutocommit = 0;
          commitRemindersTask.run();
        }
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }

      if(!keepRunning) {
        break;
      }

      try {
        if(allowNewTasks && nextAutoSave != 0 && nextAutoSave <= now)
        {
          nextAutoSave = 0;
          autoSaveTask.run();
        }
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }

      if(!keepRunning) {
        break;
      }

      try {
        synchronized(this) {
          // notify() from the schedule methods ends this wait early; otherwise timers are
          // rechecked every 10 seconds, which bounds how late a timed task can fire.
          wait(10000); // waiting may allow other things to occur.
        }
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }

    }
  }

  private class AutoSaveTask
    implements Runnable
  {

    public void run()
    {
      try {
        // Honours the save_periodically preference (default true); the finally block still
        // reschedules, so a later change to the preference takes effect.
        if(!prefs.getBoolSetting("save_periodically", true)) {
          return;
        }
        AccountBook book = main.getCurrentAccountBook();
        if(book==null) {
          return;
        }
        Account account = book.getRootAccount();
        if(account==null) {
          return;
        }
        book.save();
      }
      finally {
        scheduleAutoSaveInSecondsFromNow(Common.AUTO_SAVE_INTERVAL_IN_SECONDS);
      }
    }

  }

  private class CommitRemindersTask
    implements Runnable
  {

    public void run()
    {
      try {
        // If this is a synced file, perform autocommitting, regardless of preferences settings
        AccountBookWrapper file = main.getCurrentAccounts();
        if(file==null) {
          return;
        }
        AccountBook book = file.getBook();
        if(book==null) {
          return;
        }
        // Autocommits when syncing is on, or otherwise when the book's local do_autocommits flag
        // is set; that flag defaults to whether this node is the master sync node.
        if(    file.isSyncingEnabled() ||
               book.getLocalStorage().getBoolean("do_autocommits",
                                                 file.isMasterSyncNode()))
        {
          System.err.println("Performing period reminders autocommitting");
          book.getReminders().autoCommitReminders();
        }
      }
      finally {
        scheduleNextRemindersCommit();
      }
    }

  }

  /**
   * Download All task. After showing the sync URI, if automatic downloading is enabled
   * the next sync is scheduled for twelve hours from now.
   */
  private class DownloadAllTask
    implements Runnable
  {

    /**
     * Built once, when the task is created.
     */
    private String syncURI = URLUtil.getPelnoviaURL("netsync");

    public void run()
    {
      try {
        main.showURL(syncURI);
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }
      finally {
        // 12*60*60*1000 = 43,200,000 ms. Without this preference nextNetSync stays 0 after the
        // run, so no further sync fires until scheduleNetSync() is called.
        if(prefs.getBoolSetting("net.auto_download", false)) {
          // set it up for 12 hours from now.
          nextNetSync = System.currentTimeMillis() + (12*60*60*1000l);
        }
      }
    }
  }
}
