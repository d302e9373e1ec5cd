/*
 * Parses the locale string from DeviceInfo.getLocale() into a lower-case language and an
 * upper-case country and keeps the result as a shared current value, built when the class loads
 * and replaced by refresh(). Equality ignores case, and the constant hash agrees with it.
 */
package unnamed;

public final class LocaleInfo {

	private String language = "en";
	private String country = "GB";

	/**
	 * RTL languages supported by the UI.
	 */
	private static String [] rtlLanguages = { "ar", "he" };

	private LocaleInfo(String locale) {
		// A null locale keeps the defaults en and GB.
		if (locale == null) return;
		
		// The later of the two separators splits off the language; e.g. "zh-Hant-TW" gives
		// language "zh" and, cut at the next separator, country "HANT".
		int dash = Math.max(locale.indexOf('-'), locale.indexOf('_'));
		if (dash != -1) {
			this.language = locale.substring(0, dash);
			String remainder = locale.substring(dash + 1);
			int dash2 = Math.max(remainder.indexOf('-'),
					remainder.indexOf('_'));
			this.country = dash2 == -1 ? remainder : remainder.substring(0, dash2);
		} else {
			this.language = locale;
			this.country = "";
		}
		this.language = this.language.toLowerCase();
		this.country = this.country.toUpperCase();		
	}

	private static LocaleInfo current;

	static {
		refresh();
	}

	public static boolean refresh() {
		final LocaleInfo info = new LocaleInfo(DeviceInfo.getLocale());
		boolean changed = false;
		// The first call, during class initialisation, returns false because there is nothing to
		// compare with.
		if (current != null) {
			changed = !current.equals(info);
		}
		current = info;
		return changed;
	}

	public static boolean isRtlLanguage(String language) {
		if (language != null) {
			// Only bare codes match; a tag such as ar-EG is not recognised.
			language = language.toLowerCase();
			int total = rtlLanguages.length;
			for (int i = 0; i < total; i++) {
				if (rtlLanguages[i].equals(language))
					return true;
			}
		}
		return false;
	}

	public final String getLanguage() {
		return language;
	}

	public final String getCountry() {
		return country;
	}

	public static LocaleInfo getCurrent() {
		return current;
	}

	public final String toString() {
		return language + (country.length() == 0 ? "" : "-" + country);
	}

	public final boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof LocaleInfo))
			return false;
		final LocaleInfo cl = (LocaleInfo) o;
		if (country != null && !country.equalsIgnoreCase(cl.country)
				|| language != null && !language.equalsIgnoreCase(cl.language))
			return false;
		return true;
	}

	public final int hashCode() {
		return 42;
	}

}
