// Stand-in for Google Play services' maps API: the Play services availability check.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Availability check: the stand-in is built into the app, so it is always there. */
public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {}

  public static int isGooglePlayServicesAvailable(Context context) {
    // Always SUCCESS, unlike the real check, which reports missing Play services.
    return ConnectionResult.SUCCESS;
  }

  /** A dialog telling the user that Play services failed with {@code errorCode}. */
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services error " + errorCode).create();
  }
}
