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

  private static String altServerUrl;


  private static String altUrlSuffix;

  private static int screenWidth;
  private static int screenHeight;
  /**
   * Width of the header logo.
   */
  private static int logoWidth;
  private static int wheelHeight;
  private static int wheelStep;
  /**
   * The session token from the resources, or null if empty.
   */
  private static String sessionToken;
  private static String lastServerUrl;

  /**
   * The cache key, built on first use.
   */
  private static String cacheKey;

  /**
   * The id of the first command.
   */
  private static int firstCommandId;
  private static String firstCommandLabel;
  private static int secondCommandId;
  private static String secondCommandLabel;
  private static int thirdCommandId;
  private static String thirdCommandLabel;

  /**
   * Cached command objects.
   */
  private static RecordCache firstCommand;
  private static RecordCache secondCommand;
  private static RecordCache thirdCommand;

  /**
   * Set by initialize and enableUpdates, cleared by disableUpdates.
   */
  private static boolean initialized;

  private static Resources resources;

  /**
   * Listener set by the application.
   */
  private static LocaleInfo listener;

  /**
   * Reads data from the resources.
   */
  public static boolean initialize() {
    // Set before loading, so it stays true even when loadConfig fails and false is returned.
    initialized = true;

    // Load jar configuration data.
    if (!loadConfig()) {
      return false;
    }

    sessionToken = resources.getString((short) 2049);
    // Blank tokens are stored as null so hasSessionToken can test null only.
    if (!StringUtil.hasText(sessionToken)) {
      sessionToken = null;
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
   * Returns true if the initialize method has been called.
   */
  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Disables updates from the server.
   */
  public static void disableUpdates() {
    initialized = false;
  }

  /**
   * Enables updates from the server.
   */
  public static void enableUpdates() {
    initialized = true;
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

  static String getSessionToken() {
    return sessionToken;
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

  public static int getWheelHeight() {
    return wheelHeight;
  }

  public static int getWheelStep() {
    return wheelStep;
  }

  public static void setWheelHeight(int height) {
    wheelHeight = height;
  }

  public static void setWheelStep(int step) {
    wheelStep = step;
  }

  public static boolean hasResource() {
    return resources.getBoolean((short) 770);
  }

  static String getAltServerUrlValue() {
    return altUrlSuffix;
  }

  static String getAltServerUrl() {
    return altServerUrl;
  }

  static String getLastServerUrl() {
    return lastServerUrl;
  }

  public static boolean hasSessionToken() {
    if (sessionToken != null) {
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

  public static void setFirstCommandLabel(int commandId, String label) {
    // The passed command id is ignored; every label setter stores -1.
    firstCommandId = -1;
    firstCommandLabel = label;
    // The command object is cached, so a label set after first creation is not picked up.
    firstCommandObject();
  }

  public static void setSecondCommandLabel(int commandId, String label) {
    secondCommandId = -1;
    secondCommandLabel = label;
    secondCommandObject();
  }

  public static void setThirdCommandLabel(int commandId, String label) {
    thirdCommandId = -1;
    thirdCommandLabel = label;
    thirdCommandObject();
  }

  public static RecordCache firstCommandObject() {
    if (firstCommand == null) {
      firstCommand = new RecordCache(firstCommandId, firstCommandLabel,
          1);
    }

    return firstCommand;
  }

  public static RecordCache secondCommandObject() {
    if (secondCommand == null) {
      secondCommand = new RecordCache(secondCommandId, secondCommandLabel,
          2);
    }
    return secondCommand;
  }

  public static RecordCache thirdCommandObject() {
    if (thirdCommand == null) {
      thirdCommand = new RecordCache(thirdCommandId, thirdCommandLabel,
          3);
    }
    return thirdCommand;
  }

  public static void setListener(LocaleInfo settingsUtil) {
    listener = settingsUtil;
  }

  public static LocaleInfo getListener() {
    return listener;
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
        altServerUrl = resources.getString((short) 50);
        altUrlSuffix = resources.getString((short) 49);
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

  public static void loadLogo(String logoName)
      throws IOException {
    // The locale is switched to the logo name to select the logo resource.
    resources.setLocale(logoName);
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
