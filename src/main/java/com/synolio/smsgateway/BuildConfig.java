package com.synolio.smsgateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synolio.smsgateway";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String MIN_SUPPORTED_VERSION = "1.0.0";
  public static final String DEFAULT_API_BASE = "https://gateway.example";
}
