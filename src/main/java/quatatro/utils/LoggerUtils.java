/*
 * Writes trace messages straight to standard output, without java.util.logging.
 */
package quatatro.utils;

public final class LoggerUtils {

	private LoggerUtils() {}

	public static void trace(final String message) {
		System.out.println(message);
	}
}
