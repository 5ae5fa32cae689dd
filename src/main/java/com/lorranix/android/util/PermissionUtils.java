/*
 * Reports whether the app holds one runtime permission at the moment of the call, by comparing
 * ContextCompat's check with PERMISSION_GRANTED.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {
  public static boolean hasPermission(Context ctx, String permission) {
    return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
