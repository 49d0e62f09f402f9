package com.zallarix.app;

public final class BuildConfig {
  public static final String CHANNEL = "full";
  public static final boolean STORE_BUILD = false;
  public static final boolean TEST_BUILD = false;
  public static final String FLAVOR = "full";
  public static final String CAPTURE_MODE = "full";
  public static final String APP_LAUNCH_URL = "https://launch-host.example/launch";
  // The backend address; the system property functions.base overrides it (runs and tests).
  public static final String FUNCTIONS_BASE =
      System.getProperty("functions.base", "https://YOUR_PROJECT_REF.supabase.co/functions/v1");
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  // Fields from default config.
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.zallarix.app";
  public static final int VERSION_CODE = 249;
  public static final String VERSION_NAME = "2.0";
}
