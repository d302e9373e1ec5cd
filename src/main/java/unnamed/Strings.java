package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Various simple string utility methods.
 */
public final class Strings {
    
    
    /**
     * Checks to see if the subflag is present in the flags.
     */
    public static boolean hasFlags(int flags, int subflag) {
        // True only when every bit of subflag is set in flags, so a subflag of 0 is always true.
        if ((flags & subflag) == subflag ) {
            return true;
        }
        return false;
    }    
    

    /**
     * Replaces all the occurrences in the string with the contents in the 
     * provided map.
     */
    public static String substitute(String text, Hashtable map) {
        if (map == null) {
            return text;
        }
        // Text without '{' is returned unchanged, so keys are expected to contain braces. Text
        // must not be null.
        if (text.indexOf('{') < 0) {
            return text;
        }
        String output = text;
        int pos;
        for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
            Object o; String before;
            if ((o = e.nextElement()) instanceof String) {
                String key = (String)o;
                Object value = map.get(key); String after;
                // Each pass searches on after the value just put in, so a value containing its own
                // key is kept as it is. The order of keys from the table is unspecified.
                for (pos = output.indexOf(key); pos >= 0; pos = output.indexOf(key, pos + String.valueOf(value).length())) {
                    before = output.substring(0, pos);
                    after = output.substring(pos + key.length());
                    output = new StringBuffer().append(before)
                            .append(String.valueOf(value))
                            .append(after)
                            .toString();
                }
            }
        }
        return output;
    }
    
}
