package com.garvonor.jiaoyi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.jiaoyi123.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  // The AI service: the stand-in in stubs/ listens here on this machine.
  public static final String API_BASE_URL = "http://127.0.0.1:8765/";
  public static final String DEFAULT_MODEL = "jiaoyi-local";
}
