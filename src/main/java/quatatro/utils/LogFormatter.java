/*
 * Formats java.util.logging records. Records of any level other than INFO get a Class.method
 * prefix, each record ends with a line separator, and the stack trace of an attached exception
 * follows it.
 */
package quatatro.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
	private String	lineSeparator	= System.getProperty("line.separator");

	@Override
	public String format(final LogRecord record) {
		StringBuffer clsn = new StringBuffer();
		// INFO records and records whose source class is "none" get no prefix. A WARNING from
		// a.b.Foo.bar starts with "Foo.bar: ".
		if (record.getSourceClassName() != null && !record.getLevel().equals(Level.INFO)) {
			String className = record.getSourceClassName();
			if (!className.equals("none")) {
				clsn.append(className.substring(className.lastIndexOf('.') + 1));
				clsn.append(".");
				clsn.append(record.getSourceMethodName());
				clsn.append(": ");
			}

		}
		clsn.append(this.formatMessage(record));
		clsn.append(this.lineSeparator);
		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				clsn.append(sw.toString());
			}
			catch (Exception ex) {
				System.err.println("Log format error: " + ex.getLocalizedMessage());
			}
		}
		return clsn.toString();
	}

	@Override
	synchronized public String formatMessage(final LogRecord record) {
		String format = record.getMessage();
		try {
			Object[] parameters = record.getParameters();
			// MessageFormat runs only when there are parameters and a "{" before a "}": "slot {0}"
			// with ["9h"] gives "slot 9h". Any formatting error returns the raw message.
			if (parameters == null || parameters.length == 0) return format;
			int p = format.indexOf("{");
			if (p < 0 || format.indexOf("}") <= p) return format;
			return MessageFormat.format(format, parameters);
		}
		catch (Exception ex) {
			return format;
		}
	}
}
