package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for strings: blank tests, URL encoding, replacing, truncating to a pixel width,
 * class names, and decoding image bytes.
 */
public final class StringUtil {

	private static final String ELLIPSIS = "...";

	private static final String HEX = "0123456789ABCDEF";

	private StringUtil() {
	}

	/**
	 * True when the string is not null and not blank after trimming.
	 */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * True when the string is not null and has at least one character.
	 */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Encodes a value as application/x-www-form-urlencoded, using the UTF-8 bytes of each
	 * character: a space becomes '+', and every byte outside A-Z, a-z, 0-9 and "-_.*" becomes %XX.
	 */
	public static String urlEncode(String s) {
		if (s == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Without UTF-8 the platform's default encoding supplies the bytes, so the %XX escapes
			// then follow that encoding.
			bytes = s.getBytes();
		}
		StringBuffer buffer = new StringBuffer(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so the mask keeps b in 0..255. Without it a non-ASCII byte
			// would give a negative index into HEX. For example, 'é' encodes as C3 A9 and comes
			// out as "%C3%A9".
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%');
				buffer.append(HEX.charAt(b >> 4));
				buffer.append(HEX.charAt(b & 0x0F));
			}
		}
		return buffer.toString();
	}

	/**
	 * Replaces every occurrence of what in src with with.
	 */
	public static String replace(String src, String what, String with) {
		// An empty what must be refused: indexOf("", start) returns start, so the loop below would
		// never advance.
		if (src == null || what == null || what.length() == 0) {
			return src;
		}
		if (with == null) {
			with = "";
		}
		int pos = src.indexOf(what);
		if (pos < 0) {
			return src;
		}
		StringBuffer buffer = new StringBuffer(src.length());
		int start = 0;
		while (pos >= 0) {
			buffer.append(src.substring(start, pos));
			buffer.append(with);
			// Scanning resumes after the match, so matches never overlap and inserted text is
			// never rescanned. For example, replace("aaa", "aa", "b") gives "ba".
			start = pos + what.length();
			pos = src.indexOf(what, start);
		}
		buffer.append(src.substring(start));
		return buffer.toString();
	}

	/**
	 * Returns the text unchanged when it fits in maxWidth pixels of the font; otherwise cuts it
	 * and adds "..." so that the result fits (an empty string when not even "..." fits).
	 */
	public static String truncate(String text, Font font, int maxWidth) {
		if (text == null || font == null || font.stringWidth(text) <= maxWidth) {
			return text;
		}
		// The width left for the kept characters once "..." is reserved.
		int room = maxWidth - font.stringWidth(ELLIPSIS);
		if (room < 0) {
			return "";
		}
		int end = text.length();
		// Drops one character at a time from the end, measuring each prefix. end may reach 0,
		// which gives just "...".
		while (end > 0 && font.substringWidth(text, 0, end) > room) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	/**
	 * True when the channel filter token (a trailing ',' is ignored) occurs in the device's
	 * microedition.platform string.
	 */
	public static boolean isPattern(String token) {
		if (token == null) {
			return false;
		}
		String pattern = token.endsWith(",") ? token.substring(0, token.length() - 1) : token;
		pattern = pattern.trim();
		String platform = System.getProperty("microedition.platform");
		return pattern.length() > 0 && platform != null && platform.indexOf(pattern) >= 0;
	}

	/**
	 * The part of a class name after its last '.'.
	 */
	public static String simpleName(String className) {
		if (className == null) {
			return null;
		}
		// With no '.', lastIndexOf gives -1, so the whole name is returned.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Decodes image bytes; null for null or empty input, or when the bytes cannot be decoded.
	 */
	public static Image decodeImage(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Throwable t) {
			return null;
		}
	}
}
