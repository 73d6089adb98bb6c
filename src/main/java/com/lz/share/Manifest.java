package com.lz.share;

/**
 * Holds permission names as string constants for use in code.
 */
public final class Manifest {
  public static final class permission {
    /** Allows accessing the download manager. */
    public static final java.lang.String ACCESS_DOWNLOAD_MANAGER="android.permission.ACCESS_DOWNLOAD_MANAGER";
  }
}
