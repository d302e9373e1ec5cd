package unnamed;

/**
 * Static access to one UserProfile kept in the persistent store; load() must run before any getter
 * or setter.
 */
public final class SettingsStore {

    private final static String STORE_NAME = "shazamsettings2";
    
    private static UserProfile settings;

    public static void load() {
        settings = new UserProfile();

        PersistentStore.load(STORE_NAME, settings);
    }

    public static void save() {
        PersistentStore.save(STORE_NAME, settings);
    }

    public static boolean isEnabled() {
        return settings.notifyEnabled;
    }

    
    public static boolean isSecondaryEnabled() {
        return settings.soundEnabled;
    }
    
    public static void setEnabled(boolean value) {
        settings.notifyEnabled = value;
    }

    
    public static void setSecondaryEnabled(boolean value) {
        settings.soundEnabled = value;
    }
    
    /**
     * Returns the userName field, and getUserId returns userToken; callers go by these method
     * names.
     */
    public static String getToken() {
        return settings.userName;
    }

    public static String getUserId() {
        return settings.userToken;
    }

    public static void setToken(final String username) {
        settings.userName = username;
    }

    public static void setUserId(final String userToken) {
        settings.userToken = userToken;
    }
}
