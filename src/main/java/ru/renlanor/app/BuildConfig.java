package ru.renlanor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.renlanor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "0.1.57";
  public static final String DEFAULT_BASE_URL = "https://service.example";
}
