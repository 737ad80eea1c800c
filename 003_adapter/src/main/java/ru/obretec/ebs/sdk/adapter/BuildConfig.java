package ru.obretec.ebs.sdk.adapter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.obretec.ebs.sdk.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "ru.obretec.ebs.sdk.adapter";
  public static final String FLAVOR = "sdkAdapter";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.2.0";
}
