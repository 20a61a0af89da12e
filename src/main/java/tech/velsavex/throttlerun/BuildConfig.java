package tech.velsavex.throttlerun;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velsavex.throttlerun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standalone";
  public static final int VERSION_CODE = 253;
  public static final String VERSION_NAME = "0.28.76";
  public static final String DISTRIBUTION_CHANNEL = "standalone";
  public static final boolean STANDALONE_UPDATER_ENABLED = true;
  public static final String MAPBOX_PUBLIC_TOKEN = "";
  public static final boolean MAPBOX_NATIVE_SDK_CONFIGURED = false;
}
