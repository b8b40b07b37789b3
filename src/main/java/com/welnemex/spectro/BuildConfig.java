package com.welnemex.spectro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnemex.spectro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spectroPlayStore";
  public static final int VERSION_CODE = 903014210;
  public static final String VERSION_NAME = "9.3.14-min-api-21-null";
  public static final String FLAVOR_brand = "spectro";
  public static final String FLAVOR_deployment = "playStore";
  public static final boolean PREFER_COMPANION_DEVICE_API = false;
}
