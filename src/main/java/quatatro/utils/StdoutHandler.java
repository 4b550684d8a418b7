package quatatro.utils;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Écrit chaque enregistrement sur la sortie standard, mis en forme par LogFormatter.
 */
public class StdoutHandler extends Handler {

	public StdoutHandler() {
		setFormatter(new LogFormatter());
	}

	@Override
	public void publish(final LogRecord record) {
		if (!isLoggable(record)) return;
		System.out.print(getFormatter().format(record));
		flush();
	}

	@Override
	public void flush() {
		System.out.flush();
	}

	@Override
	public void close() {
		flush();
	}
}
