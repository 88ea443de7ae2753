package com.melrobex.postgresqlviewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melrobex.postgresqlviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "1.172";
}
