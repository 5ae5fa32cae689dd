/*
 * Sends the app's messages to the Android log under one shared tag, at info or warning level, and
 * turns a throwable's stack trace into text.
 */
package com.lorranix.android;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under the tag "Lorranix".
 */
public final class AppLog {
  private static final String TAG = "Lorranix";

  public static void log(String msg) {
    Log.i(TAG, msg);
  }

  public static void logWarning(String msg) {
    Log.w(TAG, msg);
  }

  /** The throwable's stack trace as text. */
  public static String getStackTrace(Throwable t) {
    return Log.getStackTraceString(t);
  }
}
