package com.ixbetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixbetia.app";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "38343930463037";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.1";
}
