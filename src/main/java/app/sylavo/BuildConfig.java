package app.sylavo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.sylavo.glow";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";

  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "3.0-standard";

  // — флажки продукта —
  public static final boolean FULL = false;
  public static final boolean ADBLOCK = false; // DNS-блокировщик рекламы
  public static final boolean BLOCKER = true;  // блок-лист соцсетей/сайтов
  public static final boolean LOCK_USAGE = true; // режим блокировки: статистика использования (true) / accessibility (false)
}
