package pro.teldalio.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String API_HOST = "messenger-api.example";
  public static final boolean OAUTH_ENABLED = true;
  public static final String OAUTH_CLIENT = "android_debug";
  public static final String APPLICATION_ID = "pro.teldalio.android.debug";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.2.15-debug";
}
