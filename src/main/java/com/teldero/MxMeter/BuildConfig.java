package com.teldero.MxMeter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teldero.MxMeter";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.5.0";
  public static final int VERSION_CODE = 40500;
}
