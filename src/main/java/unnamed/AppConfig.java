package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * MIDlet launch configuration and application-wide data.
 */
public final class AppConfig {

  /**
   * The application ID, used in the cache key.
   */
  private static String appId;

  /**
   * The app version.
   */
  private static String version;

  /**
   * The server URL.
   */
  private static String serverUrl;

  private static String cipherKey;


  private static String cryptToken;

  private static int screenWidth;
  private static int screenHeight;
  /**
   * Width of the header logo.
   */
  private static int logoWidth;
  private static int frameWidth;
  private static int frameHeight;
  /**
   * The terms page address from the resources, or null if empty.
   */
  private static String termsUrl;
  private static String lastServerUrl;

  /**
   * The cache key, built on first use.
   */
  private static String cacheKey;

  /**
   * The ids and store names of the tag, chart and recommendations libraries.
   */
  private static int tagLibraryId;
  private static String tagLibraryName;
  private static int chartLibraryId;
  private static String chartLibraryName;
  private static int recommendationsLibraryId;
  private static String recommendationsLibraryName;

  /**
   * The libraries, made on first use.
   */
  private static RecordCache tagLibrary;
  private static RecordCache chartLibrary;
  private static RecordCache recommendationsLibrary;

  /**
   * Set by initialize and allowRetry, cleared by disallowRetry.
   */
  private static boolean retryAllowed;

  private static Resources resources;

  /**
   * The device locale, set by the application.
   */
  private static LocaleInfo localeInfo;

  /**
   * Reads data from the resources.
   */
  public static boolean initialize() {
    // Set before loading, so it stays true even when loadConfig fails and false is returned.
    retryAllowed = true;

    // Load jar configuration data.
    if (!loadConfig()) {
      return false;
    }

    termsUrl = resources.getString((short) 2049);
    // Blank addresses are stored as null so hasTermsUrl can test null only.
    if (!StringUtil.hasText(termsUrl)) {
      termsUrl = null;
    }
    // Keeps the URL as read, before the scheme and slash are added.
    lastServerUrl = serverUrl;
    if (serverUrl != null) {
      if (!serverUrl.startsWith("http://")) {
        serverUrl = "http://" + serverUrl;
      }
      if (!serverUrl.endsWith("/")) {
        serverUrl += "/";
      }
    }
    return true;
  }

  /**
   * Returns true while one retry after an error is allowed: from initialize on, until
   * disallowRetry.
   */
  public static boolean isRetryAllowed() {
    return retryAllowed;
  }

  /**
   * Uses up the retry.
   */
  public static void disallowRetry() {
    retryAllowed = false;
  }

  /**
   * Allows one retry again.
   */
  public static void allowRetry() {
    retryAllowed = true;
  }

  // Public getters and setters.

  /**
   * Build a cache key from app and jar version. This allows different jar
   * versions to have different sets of cache files.
   */
  public static String buildCacheKey() {
    // Built once; later changes to jar version or channel do not affect the cached key.
    if (cacheKey == null) {
      String jarVersion = DeviceInfo.getJarVersion();
      String channel = DeviceInfo.getChannel();
      StringBuffer sb = new StringBuffer();
      sb.append(appId);
      sb.append("__");
      sb.append(jarVersion);
      if (channel != null) {
        sb.append('/').append(channel);
      }
      cacheKey = sb.toString();
    }
    return cacheKey;
  }

  public static String getVersion() {
    return version;
  }

  public static String getServerUrl() {
    return serverUrl;
  }

  static String getTermsUrl() {
    return termsUrl;
  }

  public static int getScreenWidth() {
    return screenWidth;
  }

  public static int getScreenHeight() {
    return screenHeight;
  }

  public static int getLogoWidth() {
    return logoWidth;
  }

  public static int getFrameWidth() {
    return frameWidth;
  }

  public static int getFrameHeight() {
    return frameHeight;
  }

  public static void setFrameWidth(int width) {
    frameWidth = width;
  }

  public static void setFrameHeight(int height) {
    frameHeight = height;
  }

  public static boolean hasResource() {
    return resources.getBoolean((short) 770);
  }

  static String getCryptToken() {
    return cryptToken;
  }

  static String getCipherKey() {
    return cipherKey;
  }

  static String getLastServerUrl() {
    return lastServerUrl;
  }

  public static boolean hasTermsUrl() {
    if (termsUrl != null) {
      return true;
    }
    return false;
  }

  public static String getErrorText(int resource) {
    // -1 means no error text; other negatives show as a placeholder with the number.
    if (resource == -1) {
      return "";
    }

    if (resource < 0) {
      return "? " + String.valueOf(resource);
    }

    return resources.getResourceText((short) resource);
  }

  public static void setTagLibraryName(int id, String name) {
    // The passed id is ignored; every name setter stores -1.
    tagLibraryId = -1;
    tagLibraryName = name;
    // The library is cached, so a name set after first creation is not picked up.
    getTagLibrary();
  }

  public static void setChartLibraryName(int id, String name) {
    chartLibraryId = -1;
    chartLibraryName = name;
    getChartLibrary();
  }

  public static void setRecommendationsLibraryName(int id, String name) {
    recommendationsLibraryId = -1;
    recommendationsLibraryName = name;
    getRecommendationsLibrary();
  }

  public static RecordCache getTagLibrary() {
    if (tagLibrary == null) {
      tagLibrary = new RecordCache(tagLibraryId, tagLibraryName,
          1);
    }

    return tagLibrary;
  }

  public static RecordCache getChartLibrary() {
    if (chartLibrary == null) {
      chartLibrary = new RecordCache(chartLibraryId, chartLibraryName,
          2);
    }
    return chartLibrary;
  }

  public static RecordCache getRecommendationsLibrary() {
    if (recommendationsLibrary == null) {
      recommendationsLibrary = new RecordCache(recommendationsLibraryId, recommendationsLibraryName,
          3);
    }
    return recommendationsLibrary;
  }

  public static void setLocaleInfo(LocaleInfo locale) {
    localeInfo = locale;
  }

  public static LocaleInfo getLocaleInfo() {
    return localeInfo;
  }
  // Private methods.

  /**
   * Loads resource bundle configuration.
   */
  private static boolean loadConfig() {
    boolean result = false;
    try {
      resources = new Resources();

      appId = resources.getString((short) 33);
      version = resources.getString((short) 32);
      serverUrl = resources.getString((short) 1);
      DeviceInfo.setEnglishLocale(resources.getBoolean((short) 771));
      if (resources.getBoolean((short) 48)) {
        cipherKey = resources.getString((short) 50);
        cryptToken = resources.getString((short) 49);
      }

      screenWidth = BaseScreen.scaleWidth(resources.getInt((short) 512));
      // Height is scaled with the width routine as well.
      screenHeight = BaseScreen.scaleWidth(resources.getInt((short) 513));

      result = true;
    } catch (IOException e) {
      // Ignoring exception
    }
    return result;
  }

  /**
   * Returns the resources.
   */
  public static Resources getResources() {
    return resources;
  }

  public static void loadLogo(String locale)
      throws IOException {
    // The resources are switched to the locale, which selects the logo resource.
    resources.setLocale(locale);
    try {
      Image image = resources.getResource((short) 30496).createImage();
      logoWidth = BaseScreen.scaleWidth(image.getWidth());
      BaseScreen.scaleWidth(image.getHeight());
    } catch (Throwable e) {
      // Any failure to load the logo, including errors, leaves the width at 0.
      logoWidth = 0;
    }
  }
}
