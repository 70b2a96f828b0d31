package com.renravio.rockon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renravio.rockon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rockOn";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.9.0";
  public static final boolean LOG_ENABLED_DEBUG = Boolean.parseBoolean("false");
  public static final boolean LOG_ENABLED_VERBOSE = Boolean.parseBoolean("false");
  public static final boolean PARSE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean HOCKEY_ENABLED = Boolean.parseBoolean("false");
}
