package com.obronex.nhbx.mi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obronex.nhbx.mi";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 10;
  // Field from default config.
  public static final String VERSION_NAME = "4.16.9.1";
}
