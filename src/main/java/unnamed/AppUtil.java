/*
 * Turns error codes into localized messages from the app's resource texts, builds the terms
 * address, deletes cached stores and maps screen ids to page names. Both describe overloads feed
 * the same message builder, and each clear method pairs a store deletion with a reset of its
 * stored setting.
 */
package unnamed;

import java.util.Vector;

/**
 * Static helpers for error text, the terms URL, cache clearing and page names.
 */
public final class AppUtil {
	
	public static String describe(final ErrorCodeException exception) {
		return AppUtil.buildMessage(exception.getCode(), exception.getMessage(), exception.isRecoverable());
	}
	
	public static String describe(final ServiceError error) {
		return AppUtil.buildMessage(error.getErrorCode(), error.getMessage(), error.isRecoverable());
	}
	
	/**
	 * Code 1305 uses text 5444 with the raw message in parentheses and no code suffix. Other codes
	 * pick a text by category, checking retryable before network before auth, and then add the
	 * code. A code 1204 that passes isNetworkCode but not isRetryableCode gives text 5410 plus "
	 * (#1204)".
	 */
	private static String buildMessage(final int code, final String message, final boolean recoverable) {
		final StringBuffer buffer = new StringBuffer();
		final Resources resources = AppConfig.getResources();
		
		if (code == 1305) {
			buffer.append(resources.getResourceText((short) 5444));
			buffer.append(" (");
			buffer.append(message);
			buffer.append(")");
		} else {
			if (ErrorCodeException.isRetryableCode(code)) {
				if (code == 1168) {
					buffer.append(resources.getResourceText((short) 5427));
				} else if (code == 1164) {
					buffer.append(resources.getResourceText((short) 5424));
				} else {
					buffer.append(resources.getResourceText((short) 5428));
				}
			} else if (ErrorCodeException.isNetworkCode(code)) {
				if (code == 1204) {
					buffer.append(resources.getResourceText((short) 5410));
				} else if (code == 1202) {
					buffer.append(resources.getResourceText((short) 5408));
				} else {
					buffer.append(resources.getResourceText((short) 5411));
				}
			} else if (ErrorCodeException.isAuthError(code)) {
				buffer.append(resources.getResourceText((short) 5520));
			} else if (code == 16060) {
				buffer.append(resources.getResourceText((short) 5426));
			} else {
				buffer.append(resources.getResourceText((short) 5441));
			}
			
			// A zero code gets no " (#0)" suffix.
			if (code != 0) {
				buffer.append(" (#");
				buffer.append(code);
				buffer.append(")");
			}
		}
		
		// The recoverable hint is added after either branch, including the 1305 case.
		if (recoverable) {
			buffer.append(" ");
			buffer.append(resources.getResourceText((short) 5488));
		}
		
		return buffer.toString();
	}
	
	public static final String buildTermsUrl() {
		final String url = AppConfig.getTermsUrl();
		final StringBuffer buffer = new StringBuffer();
		
		buffer.append(url);
		
		// The query is added only when the address already has a '?', and no '&' comes first.
		if (url.indexOf('?') > -1) {
			buffer.append("locale=");
			buffer.append(DeviceInfo.getLocaleUnderscored());
			buffer.append("&app=");
			// Only the cache key is URL-encoded; the locale is appended as returned.
			buffer.append(StringUtil.urlEncode(AppConfig.buildCacheKey()));
		}
		
		return buffer.toString();
	}
	
	public static void clearAll() {
		AppConfig.getTagLibrary().deleteStore();
		// Clearing all also resets the chart's expiry and the recommendations' track to zero.
		AppUtil.clearChart();
		AppUtil.clearRecommendations();
	}
	
	public static void clearChart() {
		AppConfig.getChartLibrary().deleteStore();
		AppConfig2.setChartExpiry(0L);
	}
	
	public static void clearRecommendations() {
		// The store and its saved track id are cleared together.
		AppConfig.getRecommendationsLibrary().deleteStore();
		AppConfig2.setRecommendationsTrackId(0L);
	}
	
	/**
	 * Several ids share a name, such as 22, 26, 29 and 31, which all give "track"; any id not
	 * listed gives "-meh-".
	 */
	public static String pageName(final int id) {
		switch (id) {
			case 3:
				return "home";
			case 4:
				return "tag";
			case 5:
				return "list";
			case 6:
				return "chart";
			case 7:
				return "brain";
			case 12:
				return "tagit";
			case 20:
				return "search";
			case 21:
				return "tracklist";
			case 22:
				return "track";
			case 23:
				return "artistlist";
			case 24:
				return "albumlist";
			case 25:
				return "album";
			case 26:
				return "track";
			case 27:
				return "albumlist";
			case 28:
				return "album";
			case 29:
				return "track";
			case 30:
				return "tracklist";
			case 31:
				return "track";
			case 32:
				return "tracklist";
			case 33:
				return "lyrics";
		}
		
		return "-meh-";
	}
	
	public static void removeLongItems(final Track track) {
		final Vector items = track.getAddOnList();
		
		// Walks from the end so that removing an element does not shift the ones still to be
		// visited.
		for (int i = items.size() - 1; i != -1; --i) {
			final TrackInfo addOn = (TrackInfo) items.elementAt(i);
			
			// Add-ons whose content is longer than 128 characters are removed only when boolean
			// resource 1797 is set.
			if (AppConfig.getResources().getBoolean((short) 1797) && addOn.getContent().length() > 0x80) {
				items.removeElement(addOn);
			}
		}
	}
}
