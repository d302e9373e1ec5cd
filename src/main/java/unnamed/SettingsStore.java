/*
 * Holds one UserProfile in a static field and exposes its startup-tag, vibration and credential
 * values. load must run before any getter or setter, since they otherwise dereference a null
 * profile. save writes the current profile back under STORE_NAME.
 */
package unnamed;

public final class SettingsStore {

    private final static String STORE_NAME = "shazamsettings2";
    
    private static UserProfile settings;

    public static void load() {
        // A fresh profile replaces the old one before PersistentStore fills it, so any unsaved
        // changes are dropped.
        settings = new UserProfile();

        PersistentStore.load(STORE_NAME, settings);
    }

    public static void save() {
        PersistentStore.save(STORE_NAME, settings);
    }

    public static boolean isTagOnStartup() {
        return settings.tagOnStartup;
    }

    
    public static boolean isVibrationEnabled() {
        return settings.vibrationEnabled;
    }
    
    public static void setTagOnStartup(boolean value) {
        settings.tagOnStartup = value;
    }

    
    public static void setVibrationEnabled(boolean value) {
        settings.vibrationEnabled = value;
    }
    
    public static String getUserName() {
        return settings.userName;
    }

    public static String getPassword() {
        return settings.password;
    }

    public static void setUserName(final String username) {
        settings.userName = username;
    }

    public static void setPassword(final String password) {
        settings.password = password;
    }
}
