/*
 * Formats the category, action and label into one line and writes it to AppLog.
 */
package com.lorranix.android.util;

import com.lorranix.android.AppLog;

/**
 * Usage events. There is no analytics service: each event is written to the app log.
 */
public final class Analytics {
  public static void trackEvent(String category, String action, String label) {
    AppLog.log("Event: " + category + " / " + action + " / " + label);
  }
}
