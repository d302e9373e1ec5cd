/*
 * Starts the application: builds the DisplayCanvas, wires it into BaseScreen and shows a logo
 * screen, then loads configuration, settings, cache and locale while that screen is visible. After
 * a minimum display time it uses the configuration state to choose what follows: the terms screen,
 * an intent screen, tagging, or a restart of the canvas. Resume and pause go to the canvas
 * visibility callbacks. launchUrl and launchUpgradeUrl pass a URL to the platform and quit.
 */
package shazam;

import java.io.IOException;

import unnamed.Navigator;
import unnamed.SettingsStore;
import unnamed.AppConfig;
import unnamed.BaseScreen;
import unnamed.LocaleInfo;
import unnamed.DeviceInfo;
import unnamed.Log;
import unnamed.CacheStore;
import unnamed.AppConfig2;

public class ShazamMidlet extends Navigator {
    private DisplayCanvas canvas = new DisplayCanvas();
    /**
     * Locale seen by updateLocale at its last call; null until its first call.
     */
    private LocaleInfo locale;

    public ShazamMidlet() {
        // BaseScreen gets the midlet and canvas here, before onStart creates any screen.
        BaseScreen.init(this, canvas);
        Log.resetLevel((short) 0);
    }

    private static Class<?> logoScreenClass;
    private static Class<?> termsScreenClass;

    @Override
    protected final void onStart() {
        Class<?> initialScreen;
        if (logoScreenClass == null) {
            initialScreen = loadClass("unnamed.LogoCanvas");
            logoScreenClass = initialScreen;
        } else {
            initialScreen = logoScreenClass;
        }
        // If the logo screen cannot be created, start-up ends here and the canvas is never made
        // current.
        if (!canvas.setScreen(initialScreen, false)) {
            return;
        }
        // The canvas is made current before the loading below, so the logo screen stays visible
        // while it runs.
        this.getDisplay().setCurrent(canvas);
        long startTime = System.currentTimeMillis();
        AppConfig.initialize();
        AppConfig.setTagLibraryName(-1, "shazamlib2");
        AppConfig.setChartLibraryName(-1, "shazamchart2");
        AppConfig.setRecommendationsLibraryName(-1, "shazamrecoms2");
        AppConfig2.init();
        SettingsStore.load();
        CacheStore.loadEntries();
        // Must run before setLocaleInfo, because the first call is what assigns locale.
        updateLocale();
        AppConfig.setLocaleInfo(locale);
        BaseScreen.setResources(AppConfig.getResources());
        long elapsed = System.currentTimeMillis() - startTime;
        // keep the start screen up for at least one second
        long splashDuration = 1000;
        // Example: if loading takes 300 ms, the thread sleeps 700 ms more; if loading takes 1000
        // ms or longer, there is no sleep.
        if (splashDuration > elapsed) {
            DeviceInfo.sleep(splashDuration - elapsed);
        }
        if (!AppConfig2.isValid()) {
            if (termsScreenClass == null) {
                initialScreen = loadClass("unnamed.TermsScreen");
                termsScreenClass = initialScreen;
            } else {
                initialScreen = termsScreenClass;
            }
            // replace is true, so the terms screen takes the logo screen's history entry.
            canvas.setScreen(initialScreen, true);
        } else {
            boolean needsUpgrade = false;
            if (AppConfig2.isStateOne() || AppConfig2.isStateSix()) {
                needsUpgrade = true;
            } else if (AppConfig2.isStateFive()) {
                needsUpgrade = true;
            }
            // The upgrade states and isFlagA end in the same showIntentScreen call. Only when
            // neither holds does the tag-on-startup setting choose between tagging and restart.
            if (needsUpgrade) {
                BaseScreen.showIntentScreen(true, 0);
            } else if (AppConfig2.isFlagA()) {
                BaseScreen.showIntentScreen(true, 0);
            } else if (SettingsStore.isTagOnStartup()) {
                BaseScreen.startTagging(true);
            } else {
                // restart empties history first, so no entry for the logo screen remains.
                canvas.restart();
            }
        }
    }

    @Override
    protected final void onResume() {
        // Goes through the canvas, whose shown flag drops a repeated resume before it reaches the
        // screen.
        canvas.showNotify();
    }

    @Override
    protected final void onPause() {
        canvas.hideNotify();
    }

    /**
     * Returns true on the first call and whenever the refreshed locale differs from the stored
     * one. Either way it loads the logo for the stored locale. An IOException is logged, the
     * midlet quits and false is returned.
     */
    private boolean updateLocale() {
        boolean changed = false;
        if (locale == null) {
            LocaleInfo.refresh();
            locale = LocaleInfo.getCurrent();
            changed = true;
        } else {
            LocaleInfo.refresh();
            LocaleInfo current = LocaleInfo.getCurrent();
            if (!locale.equals(current)) {
                locale = current;
                changed = true;
            }
        }
        try {
            AppConfig.loadLogo(locale.toString());
            return changed;
        } catch (IOException ex) {
            Log.error(this, "updateLocale", ex);
            quit();
            return false;
        }
    }

    /**
     * Returns true only when platformRequest returns true, and in that case the midlet quits
     * before returning. A null URL, a false result and any Throwable (which is logged) all give
     * false.
     */
    public final boolean launchUrl(String url) {
        if (url == null)
            return false;
        boolean success = false;
        try {
            if (platformRequest(url)) {
                quit();
                success = true;
            }
        } catch (Throwable t) {
            logLaunchError("Error launching URL ", t);
        }
        return success;
    }

    /**
     * Unlike launchUrl, it quits whatever platformRequest returns, as long as the call does not
     * throw.
     */
    public final void launchUpgradeUrl(String url) {
        if (url == null)
            return;
        try {
            platformRequest(url);
            quit();
        } catch (Throwable t) {
            logLaunchError("Error launching upgrade URL ", t);
        }
    }

    private void logLaunchError(String context, Throwable t) {
        Log.error("Midlet", this, context, t);
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
