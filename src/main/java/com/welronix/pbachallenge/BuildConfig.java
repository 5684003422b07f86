package com.welronix.pbachallenge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welronix.pbachallenge_androidmarket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidmarketLite";
  public static final String FLAVOR_store = "androidmarket";
  public static final String FLAVOR_variation = "lite";
  public static final int VERSION_CODE = 325900;
  public static final String VERSION_NAME = "3.27.0";
  public static final long BUILD_DATE = 1794655229264L;
}
