package ru.obretec.ebs.sdk.adapter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.obretec.ebs.sdk.adapter";
  @Deprecated
  public static final String APPLICATION_ID = "ru.obretec.ebs.sdk.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidx";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1.1";
}
