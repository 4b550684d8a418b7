/*
 * Sends INFO messages to the "quatatro" java.util.logging logger, which skips parent handlers and
 * writes through the StdoutHandler added here.
 */
package quatatro.utils;

import java.util.logging.Level;

public class Logger {
	private static final java.util.logging.Logger logger =
			java.util.logging.Logger.getLogger("quatatro");
	static {
		logger.setUseParentHandlers(false);
		logger.addHandler(new StdoutHandler());
	}

	public static void log(final String msg) {
		logger.log(Level.INFO, msg);
	}
}
