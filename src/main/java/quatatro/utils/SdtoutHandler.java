package quatatro.utils;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Écrit chaque enregistrement sur la sortie standard, mis en forme par LogFormatter.
 */
public class SdtoutHandler extends Handler {

	public SdtoutHandler() {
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
