package com.ixvabex.island;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvabex.island";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5932;
  public static final String VERSION_NAME = "0.15.3";
}
