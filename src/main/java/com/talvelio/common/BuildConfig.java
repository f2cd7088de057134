package com.talvelio.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvelio.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mainEnglish";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String APP_MARKET = "main";
  public static final String APP_CODE = "en";
}
