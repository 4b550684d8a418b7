/*
 * Converts between text and dates in many input layouts. parseDate tries a shared, ordered list of
 * formatters and returns the first result that parses. Both parseDate overloads reconfigure those
 * shared formatters on each call, and they are synchronized on the class so they never interleave.
 * parseSQL and format build their own formatter and use a fixed day/month/year layout.
 */
package quatatro.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
	/**
	 * Order matters, because the first pattern that parses wins; the date-time layouts come before
	 * the date-only ones.
	 */
	private static final SimpleDateFormat[]	FORMATS	= new SimpleDateFormat[] {
													new SimpleDateFormat("yyyy MM dd HH:mm:ss zzz"),
													new SimpleDateFormat("yyyy MM dd HH:mm:ss"),
													new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
													new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
													new SimpleDateFormat("yy/MM/dd HH:mm:ss"),
													new SimpleDateFormat("yyyy MM dd"),
													new SimpleDateFormat("dd/MM/yy"),
													new SimpleDateFormat("dd.MM.yy"),
													new SimpleDateFormat("ddMMyy"),
													new SimpleDateFormat("yyyy-MM-dd"),
													new SimpleDateFormat("yyyy/MM/dd"),
													new SimpleDateFormat("yyyy MM dd"),
													new SimpleDateFormat("dd/MM/yyyy"),
													new SimpleDateFormat("dd.MM.yyyy"),
													new SimpleDateFormat("ddMMyyyy"), (SimpleDateFormat) DateFormat.getDateInstance() };

	private DateUtils() {}

	synchronized public static Date parseDate(final String value) {
		if (value == null) throw new RuntimeException("Valeur de date incorrecte: null");
		Date twoDigitYearStart;
		try {
			// Two-digit years map into the hundred years starting at 1940: with dd/MM/yy,
			// "05/03/39" gives 2039 and "05/03/41" gives 1941.
			twoDigitYearStart = new SimpleDateFormat("yyyy-MM-dd").parse("1940-01-01");
		}
		catch (java.text.ParseException e1) {
			throw new RuntimeException("Valeur de date incorrecte: " + value);
		}
		// Settings are reapplied on every call because the other overload leaves its own time zone
		// on these shared formatters.
		for (int i = 0; i < FORMATS.length; i++) {
			FORMATS[i].set2DigitYearStart(twoDigitYearStart);
			// Non-lenient parsing rejects out-of-range fields such as 31/02 instead of rolling
			// them over into March.
			FORMATS[i].setLenient(false);
			FORMATS[i].setTimeZone(TimeZone.getDefault());
			try {
				return new Date(FORMATS[i].parse(value).getTime());
			}
			catch (java.text.ParseException e) {
				continue;
			}
		}
		// Unparseable input raises an unchecked exception, unlike the time-zone overload, which
		// throws ParseException.
		throw new RuntimeException("Valeur de date incorrecte: " + value);
	}

	/**
	 * Tries dd/MM/yyyy first and, failing that, the JDBC form yyyy-[m]m-[d]d through
	 * java.sql.Date.valueOf, e.g. "2021-03-05". Null gives null.
	 */
	public static java.sql.Date parseSQL(final String value) throws java.text.ParseException {
		if (value == null) return null;
		SimpleDateFormat formatDateSQL = new SimpleDateFormat("dd/MM/yyyy");
		Date twoDigitYearStart;
		twoDigitYearStart = formatDateSQL.parse("01/01/1940");
		formatDateSQL.set2DigitYearStart(twoDigitYearStart);
		formatDateSQL.setLenient(false);
		formatDateSQL.setTimeZone(TimeZone.getDefault());
		try {
			return new java.sql.Date(formatDateSQL.parse(value).getTime());
		}
		catch (java.text.ParseException e) {
			// voir si au format sql
			try {
				// test validation format sql
				return java.sql.Date.valueOf(value);
			}
			catch (IllegalArgumentException ie) {
				throw new ParseException("Valeur de date incorrecte: " + value, 0);
			}
		}
	}

	public static String format(final java.sql.Date value) {
		if (value == null) return null;
		return (new SimpleDateFormat("dd/MM/yyyy")).format(value);
	}

	synchronized public static Date parseDate(final String value, final String timeZone)
			throws ParseException {
		if (value == null) throw new ParseException("Valeur de date incorrecte: null", -1);
		Date twoDigitYearStart;
		twoDigitYearStart = new SimpleDateFormat("yyyy-MM-dd").parse("1940-01-01");
		for (int i = 0; i < FORMATS.length; i++) {
			FORMATS[i].set2DigitYearStart(twoDigitYearStart);
			FORMATS[i].setLenient(false);
			// An unknown zone id falls back to GMT, as TimeZone.getTimeZone does.
			FORMATS[i].setTimeZone(TimeZone.getTimeZone(timeZone));
			try {
				return new Date(FORMATS[i].parse(value).getTime());
			}
			catch (java.text.ParseException e) {}
		}
		throw new ParseException("Valeur de date incorrecte: " + value, 0);
	}

	/**
	 * Tronque aux yyyy-mm-dd une date qui ne servira que de date.
	 */
	public static Date getDatePart(final Date date) {
		try {
			String format = "yyyy-MM-dd";
			return new SimpleDateFormat(format).parse(new SimpleDateFormat(format).format(date));
		}
		catch (final Throwable e) {
			// Any failure, including a null date, returns the input unchanged.
			return date;
		}
	}
}
