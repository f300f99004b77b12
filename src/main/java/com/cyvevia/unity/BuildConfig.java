package com.cyvevia.unity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvevia.unity";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.43";
  public static final int VERSION_CODE = 99;
}
