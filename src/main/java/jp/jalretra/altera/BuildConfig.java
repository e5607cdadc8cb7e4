package jp.jalretra.altera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "jp.jalretra.altera";
  public static final int VERSION_CODE = 1904140023;
  public static final String VERSION_NAME = "1.2.43";
}
