package top.selretra.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "top.selretra.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "1.8.74";
  public static final String WECHAT_APP_ID = "";
  public static final boolean DEBUG = false;
  public static final boolean STORE_DISTRIBUTION = false;
  public static final boolean HUAWEI_HEALTH_SDK_LINKED = true;
  public static final String HUAWEI_HEALTH_SDK_VERSION = "6.15.0.300";
  public static final boolean HUAWEI_HEALTH_AGC_PRESENT = true;
}
