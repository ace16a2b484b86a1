package com.garmerex.malimalihome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garmerex.malimalihome";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21486;
  public static final String VERSION_NAME = "2.14.86";
  // Fields from default config.
}
