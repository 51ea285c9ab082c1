package com.torsanex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torsanex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1656533017;
  public static final String VERSION_NAME = "5.3.2";
}
