package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Device specific details
 */
public final class DeviceInfo {
	private static MIDlet midlet;
	private static String imei;
	private static String imsi;
	private static String imsiPrefix;
	private static String deviceModel;
	private static String softwareVersion;
	private static String jarVersion;
	private static String channel;
	private static String userAgent;
	/**
	 * Whether JAR is signed and HTTP access is allowed
	 */
	private static boolean signedJar;
	private static boolean englishLocale;
	/**
	 * Keys to get IMEI in system or JAD properties
	 */
	private static final String[] IMEI_KEYS = new String[] {
		"IMEI",
		"device.imei",
		"phone.imei",
		"com.nokia.mid.imei",
		"com.sonyericsson.imei",
		"com.sonyericsson.IMEI",
		"com.samsung.imei"};
	private static final String[] IMSI_KEYS = new String[] {
		"IMSI",
		"com.nokia.mid.imsi",
		"com.samsung.imsi"
	};
	/**
	 * MCCs whose MNC has three digits
	 */
	private static final String[] MCCS = new String[] {
		"302",
		"310",
		"311",
		"316",
		"404",
		"405"
	};


	/**
	 * Begin retrieving details
	 */
	public static void init(MIDlet midlet) {
		imei = "unknown";
		imsi = "unknown";
		imsiPrefix = "000000";
		softwareVersion = "unknown";
		
		DeviceInfo.midlet = midlet;
		String tmp;

		// Whether the JAR is signed and HTTP access is allowed
		signedJar = getProperty("MIDlet-Jar-RSA-SHA1") != null && midlet.checkPermission("javax.microedition.io.Connector.http") == 1;
		jarVersion = getProperty("MIDlet-Version");
		channel = getProperty("Shazam-Channel");
		userAgent = getProperty("Shazam-UserAgent");

		// get device model
		if ((deviceModel = getProperty("Device-Model")) == null) {
			deviceModel = "unknown";
			tmp = System.getProperty("device.model");

			if (!StringUtil.hasText(tmp)) {
				String platform = getPlatformName();
				// A platform name of "j2me" carries no model, so it is skipped.
				if (StringUtil.hasText(platform) && (!platform.toLowerCase().equalsIgnoreCase("j2me"))) {
					tmp = platform;
				}
			}
			int i;
			// Strip anything after '/'
			if (StringUtil.hasText(tmp)) {
				// Only the part before the first '/' is kept, so "Model/1.0" yields "Model".
				if ((i = tmp.indexOf('/')) >= 0) {
					tmp = tmp.substring(0, i).trim();
				}
			}
			if (StringUtil.hasText(tmp)) {
				deviceModel = tmp;
			}
		}

		// Software version is the part of the platform name after the last '/'
		tmp = null;
		String platformName = getPlatformName();

		int pos;
		if (StringUtil.hasText(platformName)) {
			// "Model/1.0" gives version "1.0"; without a '/' the device.software.version property
			// is used.
			if ((pos = platformName.lastIndexOf('/')) >= 0) {
				tmp = platformName.substring(pos + 1).trim();
			}
		}
		if (!StringUtil.hasText(tmp)) {
			tmp = System.getProperty("device.software.version");
		}
		if (!StringUtil.hasText(tmp)) {
			tmp = "unknown";
		}
		softwareVersion = tmp;

		// Save IMEI and IMSI if possible
		tmp = null;

		// IMEI (default property)
		for (int i = 0; i < IMEI_KEYS.length; i++) {
			tmp = getProperty(IMEI_KEYS[i]);

			if (StringUtil.hasText(tmp)) {
				imei = digitsOnly(tmp);

				break;
			}
		}
		// IMSI
		tmp = null;
		for (int i = 0; i < IMSI_KEYS.length; i++) {
			tmp = getProperty(IMSI_KEYS[i]);

			if (StringUtil.hasText(tmp)) {
				break;
			}
		}

		// Otherwise build from Sony Ericsson MCC and MNC
		if (!StringUtil.hasText(tmp)) {
			String mcc = getProperty("com.sonyericsson.net.mcc");
			String mnc = getProperty("com.sonyericsson.net.mnc");
			if (StringUtil.hasText(mcc) && StringUtil.hasText(mnc)) {
				// MCC is padded to three digits and the MNC to three; a two-digit MNC gets a
				// trailing zero, so mcc 234 and mnc 15 give "234150".
				mcc = padLeft(mcc, "0", 3);

				// Some (e.g. US) MNC codes are three digits
				boolean hasLongMnc = false;

				for (int i = 0; i < MCCS.length; i++) {
					if (MCCS[i].equals(mcc)) {
						hasLongMnc = true;

						break;
					}
				}
				if (hasLongMnc) {
					mnc = padLeft(mnc, "0", 3);
				} else {
					mnc = padLeft(mnc, "0", 2);
					mnc = padRight(mnc, "0", 3);
				}
				tmp = new StringBuffer().append(mcc).append(mnc).toString();
			}
		}
		if (StringUtil.hasText(tmp)) {
			imsi = digitsOnly(tmp);
		}
		// Compares by reference against the literal default; a prefix is taken only when at least
		// six digits remain.
		boolean validImsi = imsi != "unknown" && imsi.length() >= 6;
		imsiPrefix = validImsi ? imsi.substring(0, 6) : "000000";
	}


	/**
	 * Get microedition.platform
	 */
	private static String getPlatformName() {
		String tmp = getProperty("microedition.platform");
		if (StringUtil.hasText(tmp) && (tmp != "j2me")) {
			String tmpLower = tmp.toLowerCase();
			int i;

			// A name such as "Nokia6300 sp profile/..." is cut before " sp ".
			if ((((i = tmpLower.indexOf(" sp ")) > -1)) && (tmpLower.indexOf("profile/") > -1)) {
				tmp = tmp.substring(0, i);
			}
			// The space index comes from the original lowercased string, which stays aligned
			// because lowercasing keeps the length.
			if ((i = tmpLower.indexOf(' ')) > -1) {
				tmp = tmp.substring(0, i);
			}
		}
		return tmp;
	}

	/**
	 * Strip all non-digit characters
	 * @param s
	 */
	private static String digitsOnly(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		StringBuffer ret = new StringBuffer();
		int len = s.length();
		char ch;
		for (int i = 0; i < len; i++) {
			ch = s.charAt(i);
			if (Character.isDigit(ch)) {
				ret.append(ch);
			}
		}
		return ret.toString();
	}

	/**
	 * Get device model
	 */
	public static String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Get international subscriber identity
	 */
	public static String getImsi() {
		return imsi;
	}

	/**
	 * Get first six digits of the IMSI
	 */
	public static String getImsiPrefix() {
		return imsiPrefix;
	}

	/**
	 * Get international mobile equipment identity
	 */
	public static String getImei() {
		return imei;
	}

	/**
	 * Get devices software version
	 */
	public static String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Whether JAR is signed and HTTP access is allowed
	 */
	public static boolean isSigned() {
		return signedJar;
	}

	/**
	 * Get locale in the form "en" (underscored in getLocaleUnderscored())
	 */
	public static String getLocale() {
		String ret = getPropertyOr("microedition.locale", "en");
		if (StringUtil.hasText(ret)) {
			if (englishLocale && ret.equalsIgnoreCase("en")) {
				// Treat plain English as US English when enabled
				ret = "en_US";
			}
		}
		return ret;
	}

	/**
	 * Return version of locale with underscores instead
	 * of hyphens
	 */
	public static String getLocaleUnderscored() {
		String ret = getPropertyOr("microedition.locale", "en");
		if (StringUtil.hasText(ret)) {
			if (englishLocale && ret.equalsIgnoreCase("en")) {
				// Treat plain English as US English when enabled
				ret = "en_US";
			}
		}
		return ret.replace('-', '_');
	}

	/**
	 * Get property from System or JAD
	 * @param name
	 */
	public static String getProperty(String name) {
		String ret;
		// System properties take precedence over JAD attributes; empty values count as missing.
		if (StringUtil.hasText(ret = System.getProperty(name))) {
			return ret;
		} else if (midlet != null && StringUtil.hasText(ret = midlet.getAppProperty(name))) {
			return ret;
		}
		return null;
	}

	/**
	 * Get property returning a default value
	 * if not found
	 * @param p
	 * @param defaultVal
	 */
	private static String getPropertyOr(String p, String defaultVal) {
		String ret = getProperty(p);
		return ret == null ? defaultVal : ret;
	}

	/**
	 * Get MIDlet version
	 */
	public static String getJarVersion() {
		return jarVersion;
	}

	/**
	 * Get channel
	 */
	public static String getChannel() {
		return channel;
	}

	/**
	 * Get configured user agent
	 */
	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * Vibrate for the given duration
	 * @param duration in ms
	 */
	public static void vibrate(int duration) {
		try {
			Display.getDisplay(midlet).vibrate(duration);
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Sleep for a given duration
	 * @param ms
	 * @return Whether interrupted
	 */
	public static boolean sleep(long ms) {
		// Zero or negative durations return false at once without sleeping.
		boolean isInterrupted = false;
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			}
			catch (InterruptedException t) {
				isInterrupted = true;
			} catch (Throwable ignored) {
			}
		}
		return isInterrupted;
	}

	/**
	 * Pad string on the left
	 * @param val
	 * @param padStr
	 * @param desiredLength
	 */
	private static String padLeft(String val, String padStr, int desiredLength) {
		if (val == null) {
			return null;
		}
		int pos = val.length();
		// Already ok
		if (pos >= desiredLength) {
			return val;
		}

		StringBuffer ret = new StringBuffer();
		// Appends padStr once per missing character, so a multi-character padStr overshoots the
		// length.
		while (pos < desiredLength) {
			ret.append(padStr);
			pos++;
		}
		ret.append(val);
		return ret.toString();
	}

	/**
	 * Pad string on the right
	 * @param val
	 * @param padStr
	 * @param desiredLength
	 */
	private static String padRight(String val, String padStr, int desiredLength) {
		if (val == null) {
			return null;
		}
		int pos = val.length();
		// Already ok
		if (pos >= desiredLength) {
			return val;
		}

		StringBuffer ret = new StringBuffer();
		ret.append(val);
		while (pos < desiredLength) {
			ret.append(padStr);
			pos++;
		}
		return ret.toString();
	}

	/**
	 * Set whether to treat locale en/US-English
	 * @param b
	 */
	public static void setEnglishLocale(boolean b) {
		englishLocale = b;
	}
}
