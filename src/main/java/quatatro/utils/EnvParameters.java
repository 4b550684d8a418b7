/*
 * Reads configuration from the JNDI environment "java:comp/env" and falls back to defaults
 * supplied by the caller. A static in-memory override map takes precedence in the typed getters,
 * while getOriginalString skips it. If the context cannot be found, context stays null and every
 * getter returns its default or override.
 */
package quatatro.utils;

import java.util.Enumeration;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingException;

public final class EnvParameters {
	private static Context				context;
	private static HashMap<String, Object>	overrides;
	static {
		// A failed lookup is swallowed, which leaves context null.
		try {
			context = (Context) (new InitialContext()).lookup("java:comp/env");
		}
		catch (NamingException e) {}
		overrides = new HashMap<String, Object>();
	}

	private EnvParameters() {}

	public static String getString(final String parm, final String defValue) {
		String value = (String) getOriginalObject(parm, defValue);
		if (isOverriden(parm)) value = (String) getOverride(parm);
		return value;
	}

	public static String getOriginalString(final String parm, final String defValue) {
		return (String) getOriginalObject(parm, defValue);
	}

	public static boolean getBoolean(final String parm, final boolean defValue) {
		// The stored or overridden value must match the requested type: an override set to the
		// String "5" makes getInt throw ClassCastException.
		boolean value = (Boolean) getOriginalObject(parm, defValue);
		if (isOverriden(parm)) value = (Boolean) getOverride(parm);
		return value;
	}

	public static int getInt(final String parm, final int defValue) {
		int value = (Integer) getOriginalObject(parm, defValue);
		if (isOverriden(parm)) value = (Integer) getOverride(parm);
		return value;
	}

	public static long getLong(final String parm, final long defValue) {
		long value = (Long) getOriginalObject(parm, defValue);
		if (isOverriden(parm)) value = (Long) getOverride(parm);
		return value;
	}

	public static boolean hasKey(final String parm) {
		if (context != null) {
			try {
				// Returns true only when the JNDI context exists, so an override alone counts only
				// then. Lookup errors are read as absent.
				if (isOverriden(parm) || null != context.lookup(parm)) return true;
			}
			catch (Throwable e) {}
		}
		return false;
	}

	public static Enumeration<NameClassPair> getKeys() {
		if (context != null) {
			try {
				return context.list("");
			}
			catch (NamingException e) {}
		}
		// Without a context the result is an empty enumeration rather than null. Overrides are
		// never listed.
		return new Enumeration<NameClassPair>() {
			@Override
			public NameClassPair nextElement() {
				return null;
			}

			@Override
			public boolean hasMoreElements() {
				return false;
			}
		};
	}

	private static Object getOriginalObject(final String parm, final Object defValue) {
		Object value = defValue;
		if (context != null) {
			try {
				// Any lookup failure, such as a missing name, keeps the default.
				value = context.lookup(parm);
			}
			catch (Throwable e) {}
		}
		return value;
	}

	public static void override(final String parm, final Object value) {
		// Passing null removes the override, and a null name is ignored.
		if (value == null) removeOverride(parm);
		else if (parm != null) overrides.put(parm, value);
	}

	public static void removeOverride(final String parm) {
		if (parm != null) overrides.remove(parm);
	}

	public static boolean isOverriden(final String parm) {
		return overrides.containsKey(parm);
	}

	public static boolean hasOverrides() {
		if (overrides.size() > 0) return true;
		return false;
	}

	private static Object getOverride(final String parm) {
		return overrides.get(parm);
	}
}
