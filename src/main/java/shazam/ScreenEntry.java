/*
 * Pairs a screen class with its argument table, held by reference, so DisplayCanvas can recreate
 * that screen from history with the same arguments.
 */
package shazam;

import java.util.Hashtable;

public final class ScreenEntry {
    private Class<?> screenClass;
    private Hashtable arguments;

    public ScreenEntry(Class<?> screenClass, Hashtable arguments) {
        this.screenClass = screenClass;
        this.arguments = arguments;
    }

    public final Class<?> getScreenClass() {
        return screenClass;
    }

    public final Hashtable getArguments() {
        return arguments;
    }
}
