// Stand-in for Google Play services' maps API: the Play services availability check.
package com.google.android.gms.common;

/** Result codes of the availability check. */
public final class ConnectionResult {
  public static final int SUCCESS = 0;
}
