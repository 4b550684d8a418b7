/*
 * Converts durations between milliseconds, seconds, minutes and nanoseconds, and converts SQL time
 * values to and from "HH:mm" text. All members are static, the private constructor prevents
 * instances, and the constants below are the unit factors the methods share.
 */
package quatatro.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class TimeUtils {
	public static final int NANOS = 1000000;
	public static final int MILLIS = 1000;
	public static final int MINUTE = 60;
	public static final int HOUR = 3600;
	public static final int DAY = 24 * HOUR;

	public static final int DAYMILLIS = DAY * MILLIS;
	public static final int MINUTEMILLIS = MINUTE * MILLIS;
	/**
	 * 86,400,000 divided by 48 gives 1,800,000 ms, which is thirty minutes.
	 */
	public static final int HALFHOURMILLIS = DAYMILLIS / 48;

	private TimeUtils() {
	}

	public static double millisToSeconds(double duration) {
		return duration / MILLIS;
	}

	/**
	 * The double is wrapped in a BigDecimal and then rounded half up, so 1250 ms at scale 1 gives
	 * 1.3 and 1234 ms gives 1.2.
	 */
	public static BigDecimal millisToSecondsRounded(double duration, int scale) {
		final BigDecimal seconds = new BigDecimal(millisToSeconds(duration));
		return seconds.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 90,000 ms gives 90 s and then 1.5 minutes, which rounds to 2 at scale 0.
	 */
	public static BigDecimal millisToMinutesRounded(double duration, int scale) {
		final BigDecimal minutes = new BigDecimal(millisToSeconds(duration)
				/ MINUTE);
		return minutes.setScale(scale, RoundingMode.HALF_UP);
	}

	public static long nanosToMillis(long duration) {
		// Integer division truncates, so 1,999,999 ns gives 1 ms.
		return duration / NANOS;
	}

	/**
	 * Null gives null, and text the pattern cannot parse throws a RuntimeException that carries
	 * the value.
	 */
	public static Time parseSQL(String value) {
		if (value == null)
			return null;

		SimpleDateFormat formatTimeSQL = new SimpleDateFormat("HH:mm");
		formatTimeSQL.setTimeZone(TimeZone.getDefault());
		try {
			return new Time(formatTimeSQL.parse(value).getTime());
		} catch (ParseException e) {
			// On remonte une exception de date
			throw new RuntimeException("Valeur de date incorrecte: " + value);
		}
	}

	public static String format(Time value) {
		if (value == null)
			return "";

		final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		return formatTime.format(value);
	}
}
