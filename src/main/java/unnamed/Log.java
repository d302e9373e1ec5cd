/*
 * Formats log lines and prints them to standard error. The public error and verbose methods all go
 * through write, which drops levels under minLevel and builds "[level][tag][owner]message" with an
 * optional throwable. The message passes through escape so that only a fixed set of characters
 * appears raw.
 */
package unnamed;

import java.io.PrintStream;

public final class Log {
	
	private static final short ERROR = 4;
	private static final short VERBOSE = 0;
	private static final String[] levelName = {"[V]", "[D]", "[I]", "[W]", "[E]"};
	private static StringBuffer log = null;
	private static PrintStream output = System.err;
	private static short minLevel = Log.VERBOSE;
	
	public static void resetLevel(final short level) {
		Log.minLevel = Log.VERBOSE;
	}
	
	public static void verbose(final String tag, final Object owner, final String message) {
		Log.write(Log.VERBOSE, tag, owner, message, null);
	}
	
	public static void error(final Object owner, final String message, final Throwable throwable) {
		Log.write(Log.ERROR, null, owner, message, throwable);
	}
	
	public static void error(final Class javaClass, final String message, final Throwable throwable) {
		Log.write(Log.ERROR, null, StringUtil.simpleName(javaClass.getName()), message, throwable);
	}
	
	public static void error(final String tag, final Object owner, final String message, final Throwable throwable) {
		Log.write(Log.ERROR, tag, owner, message, throwable);
	}
	
	private static void write(final short level, final String tag, final Object owner, final String message, final Throwable throwable) {
		// minLevel is only ever set to VERBOSE, the lowest level, so every message passes.
		if (level < Log.minLevel) {
			return;
		}
		
		final StringBuffer logStringBuffer = new StringBuffer();
		
		// level indexes levelName, so it must be 0 to 4.
		logStringBuffer.append(Log.levelName[level]);
		logStringBuffer.append('[');
		
		if (tag != null) {
			logStringBuffer.append(tag);
		}
		
		logStringBuffer.append(']');
		logStringBuffer.append('[');
		
		// A String owner is used as is, a Class by its simple name, and any other object by its
		// class's simple name; a null message appends the text "null".
		if (owner != null) {
			if (owner instanceof String) {
				logStringBuffer.append(owner);
			} else if (owner instanceof Class) {
				logStringBuffer.append(StringUtil.simpleName(((Class) owner).getName()));
			} else {
				logStringBuffer.append(StringUtil.simpleName(owner.getClass().getName()));
			}
		}
		
		logStringBuffer.append(']');
		logStringBuffer.append(Log.escape(message));
		
		if (throwable != null) {
			logStringBuffer.append(' ');
			logStringBuffer.append(throwable.toString());
		}
		
		final String logString = logStringBuffer.toString();
		
		if (Log.output != null) {
			Log.output.println(logString);
			
			// flush on write
			Log.output.flush();
		}
	}
	
	private static String escape(final String string) {
		if (string == null) {
			return null;
		} else {
			final StringBuffer buffer = new StringBuffer();
			final String input = string.trim();
			
			for (int i = 0, limit = input.length(); i < limit; ++i) {
				final char c = input.charAt(i);
				
				if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ #_~[]()<>@{}+-*=$.:,;!?'\"?&/".indexOf(c) >= 0) {
					buffer.append(c);
				} else {
					final String hexString = Integer.toHexString(c);
					
					buffer.append("\\u");
					
					// Pads with 4 minus the hex length zeros: for "e9", j goes 3, then 4, then
					// stops at 5.
					for (int j = hexString.length(); ++j <= 4;) {
						buffer.append('0');
					}
					
					buffer.append(hexString);
				}
			}
			
			return buffer.toString();
		}
	}
	
}
