/*
 * Servlet helpers that read a parameter with missing values normalized, and that empty a session
 * of all its attributes.
 */
package quatatro.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class RequestParameters {
	private RequestParameters() {}

	/**
	 * A missing parameter and the literal text "null" both yield "", so callers never get null.
	 */
	public static String getValue(final HttpServletRequest request, final String name) {
		return request.getParameter(name) != null && !request.getParameter(name).equals("null")
				? request.getParameter(name)
				: "";
	}

	/**
	 * Servlets save the session message before calling this, since every attribute is removed.
	 */
	public static void initSession(final HttpSession session) {
		try {
			// relit les noms à chaque tour, l'énumération changeant à chaque suppression
			while (session.getAttributeNames().hasMoreElements()) {
				session.removeAttribute((String) session.getAttributeNames().nextElement());
			}
		}
		catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}
}
