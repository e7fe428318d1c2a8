package com.valtevik.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valtevik.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.1.24";
  public static final boolean SHOP_TEST_CREDIT = true;
}
