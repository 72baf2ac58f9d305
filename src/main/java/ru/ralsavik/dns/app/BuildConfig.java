package ru.ralsavik.dns.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "ru.ralsavik.dns.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 41;

  public static final String VERSION_NAME = "3.1.0";

  public static final String RUSTORE_API_KEY = "YOUR_RUSTORE_API_KEY";

  public static final String RUSTORE_AUTH_URL = "https://public-api.rustore.ru/public/v3/auth";

  public static final String RUSTORE_CONSOLE_APPLICATION_ID = "YOUR_RUSTORE_CONSOLE_APPLICATION_ID";

  public static final String RUSTORE_PURCHASE_URL = "https://public-api.rustore.ru/public/v3/purchase/";

  public static final String RUSTORE_SUBSCRIPTION_URL = "https://public-api.rustore.ru/public/v3/subscription/";
}
