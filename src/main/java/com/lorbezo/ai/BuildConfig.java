package com.lorbezo.ai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorbezo.ai";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app_prod";
  public static final int VERSION_CODE = 30106;
  public static final String VERSION_NAME = "3.1.6";
  public static final String ENV_API = "prod";
  public static final String ALIYUN_ACCESS_KEY_ID = "";
  public static final String ALIYUN_ACCESS_KEY_SECRET = "";
  public static final String WE_CHAT_APP_ID = "";
}
