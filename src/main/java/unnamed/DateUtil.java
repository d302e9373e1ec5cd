/*
 * Converts between millisecond timestamps and date-time strings. formatTimestamp uses the default
 * time zone while parseTimestamp reads the string as GMT, so the two match only where those zones
 * agree.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {

	public DateUtil() {
	}

	public static String formatTimestamp(long millis) {
		StringBuffer b = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(millis));
		// Even slots hold numbers and odd slots hold separator characters. The loop appends odd
		// slots as chars and pads even slots below ten with a single zero digit, so a minute of 5
		// becomes 05.
		int[] fmt = new int[]{cal.get(Calendar.YEAR), '-',
				cal.get(Calendar.MONTH) + 1, '-', cal.get(Calendar.DATE),
				'T', cal.get(Calendar.HOUR_OF_DAY), ':',
				cal.get(Calendar.MINUTE), ':', cal.get(Calendar.SECOND), };
		for (int i = 0; i < fmt.length; i++) {
			if (i % 2 != 0) {
				b.append((char) fmt[i]);
			} else {
				if (fmt[i] < 10) {
					b.append(0);
				}
				b.append(fmt[i]);
			}
		}
		return b.toString();
	}

	/**
	 * "yyyy-MM-ddTHH:mm:ss" 혹은 "yyyy-MM-dd" 형식의 문자열을 GMT 기준으로 파싱한다.
	 * 지원되는 형식 외에는 null 반환.
	 */
	public static Date parseTimestamp(String timestamp) {
		if (timestamp == null) {
			return null;
		}

		Date parsed = null;

		int len = timestamp.length();
		// Only the length is checked. 10 selects the date-only form and 19 the form with a time;
		// the separator characters are never compared.
		if (len != 10 && len != 19) {
			// 무시. 리턴 널
		} else {
			int year = Integer.parseInt(timestamp.substring(0, 4));
			int month = Integer.parseInt(timestamp.substring(5, 7));
			int date = Integer.parseInt(timestamp.substring(8, 10));
			Calendar cal = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DATE, date);
			if (len == 19) {
				int hour = Integer.parseInt(timestamp.substring(11, 13));
				int minute = Integer.parseInt(timestamp.substring(14, 16));
				int second = Integer.parseInt(timestamp.substring(17, 19));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, second);
			}
			parsed = cal.getTime();
		}
		return parsed;
	}

}
