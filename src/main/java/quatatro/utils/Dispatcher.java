/*
 * Ends a servlet request with a redirect and hands data to the target page through session
 * attributes, since the redirect starts a new request. IOExceptions from sendRedirect are printed
 * and not passed back to the caller. error adds a caller marker before redirecting.
 */
package quatatro.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quatatro.entity.Bean;
import quatatro.entity.User;

/**
 * Redirection gérée par les servlets.
 */
public class Dispatcher {
	public static void go(final HttpSession session, final HttpServletRequest request,
			final HttpServletResponse response, final String targetJsp, final Bean bean, final int action,
			final String message) {
		// The bean is stored under its simple class name, so an Rdv goes under "Rdv". A null
		// message leaves any existing message attribute in place.
		session.setAttribute(bean.getClass().getSimpleName(), bean);
		session.setAttribute("action", action);
		if (message != null) session.setAttribute("message", message);
		try {
			response.sendRedirect(targetJsp);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void go(final HttpSession session, final HttpServletRequest request,
			final HttpServletResponse response, final String targetJsp, final String message) {
		if (message != null) session.setAttribute("message", message);
		try {
			response.sendRedirect(targetJsp);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void error(final HttpSession session, final HttpServletRequest request,
			final HttpServletResponse response, final String targetJsp, final Bean bean, final int action,
			final String message) {
		session.setAttribute("caller", Dispatcher.class.getSimpleName());
		go(session, request, response, targetJsp, bean, action, message);
	}

	/**
	 * Invalidates the session and returns true when the logged-in user no longer exists.
	 */
	public static boolean isUserDeleted(final HttpServletRequest request) {
		if (User.get(request.getUserPrincipal().getName()) == null) {
			HttpSession session = request.getSession();
			session.invalidate();
			return true;
		}
		return false;
	}
}
