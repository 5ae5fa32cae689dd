/*
 * Runs work off the UI thread and then returns to it. start() marks the task running, counts it in
 * the static runningCount, optionally shows a ProgressDialog and starts a thread. That thread
 * catches a RuntimeException and posts deliver to the main looper. deliver dismisses the dialog,
 * uncounts the task, and calls onFinished or onSearchError unless the run was cancelled. The
 * static isRunning mirrors runningCount > 0 across all tasks, and both are changed only in start
 * and deliver, on the UI thread.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.lorranix.android.AppLog;

/**
 * A job in two steps: start() runs runInBackground() on a worker thread, then onFinished() on the
 * UI thread, or onSearchError() there when the background step threw. Type 1 shows a progress
 * dialog with the message while it runs (cancelling it drops the UI step), type 2 shows none.
 * A finished task can be started again.
 */
public abstract class SearchTask {
  /** True while any task is running. */
  public static boolean isRunning;
  /**
   * Number of started tasks whose deliver has not yet run.
   */
  private static int runningCount;
  /**
   * Bound to the main looper, so deliver runs on the UI thread whichever worker posts it.
   */
  private static final Handler uiHandler = new Handler(Looper.getMainLooper());

  private final Activity host;
  private final String progressText;
  private boolean showProgress;
  private boolean cancelable;
  private boolean running;
  /**
   * Set by the progress dialog's cancel listener and cleared by each start.
   */
  private boolean cancelled;
  private ProgressDialog progress;

  public SearchTask(Activity host, int type, String message) {
    // Cancelable unless stated otherwise.
    this(host, type, message, true);
  }

  public SearchTask(Activity host, int type, String message, boolean cancelable) {
    this.host = host;
    this.progressText = message;
    this.cancelable = cancelable;
    // Any type other than 1 means no dialog; setShowProgress can change this before start.
    this.showProgress = type == 1;
  }

  /** Worker-thread step. */
  protected void runInBackground() {
  }

  /** UI-thread step after runInBackground. */
  protected abstract void onFinished();

  /** UI-thread step instead of onFinished when runInBackground threw. */
  protected void onSearchError() {
  }

  public boolean isRunning() {
    return running;
  }

  public void setShowProgress(boolean showProgress) {
    this.showProgress = showProgress;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  /** Starts a run, unless this task is already running. Call on the UI thread. */
  public void start() {
    if (running) {
      return;
    }
    running = true;
    // Cleared so a cancel in an earlier run does not drop this one.
    cancelled = false;
    // For example, with one task already running, this makes the count 2 and isRunning true.
    isRunning = ++runningCount > 0;
    if (showProgress) {
      // Indeterminate dialog; when cancelable, Back or an outside touch cancels it and marks the
      // run cancelled. The work itself keeps going.
      progress = ProgressDialog.show(host, null, progressText, true, cancelable, d -> cancelled = true);
    }
    new Thread(() -> {
      boolean failed = false;
      try {
        runInBackground();
      } catch (RuntimeException e) {
        AppLog.log(AppLog.getStackTrace(e));
        failed = true;
      }
      // Copied to an effectively final local so the posted lambda can capture it.
      boolean error = failed;
      uiHandler.post(() -> deliver(error));
    }).start();
  }

  private void deliver(boolean error) {
    // The dialog may already be gone, for example after a cancel.
    if (progress != null && progress.isShowing()) {
      progress.dismiss();
    }
    progress = null;
    running = false;
    // When the second of two tasks ends, the count drops to 1 and isRunning stays true; it turns
    // false only at 0.
    isRunning = --runningCount > 0;
    // A cancelled run still restores the counters above, but calls neither callback.
    if (cancelled) {
      return;
    }
    if (error) {
      onSearchError();
    } else {
      onFinished();
    }
  }
}
