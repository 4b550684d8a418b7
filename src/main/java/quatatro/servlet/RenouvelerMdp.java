/*
 * Generates a new administrator password, either for the application-wide administrator or for one
 * establishment's administrator, and shows it in a redirect message. Only the RENEW action is
 * accepted. A null establishment key targets the application-wide administrator and redirects to
 * the public home page. Otherwise the establishment must exist in the etablissements table, and
 * the user is sent back to its entry in the establishment list.
 */
package quatatro.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quatatro.db.Action;
import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.entity.Admin;
import quatatro.entity.Etablissement;
import quatatro.utils.Dispatcher;
import quatatro.utils.RequestParameters;

public class RenouvelerMdp extends HttpServlet {
	private static final long	serialVersionUID	= 1L;

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession();
		request.setCharacterEncoding("WINDOWS-1252");
		String message;
		int action = Action.INVALID_ACTION;
		Etablissement etablissement = new Etablissement();
		try {
			action = Integer.parseInt(RequestParameters.getValue(request, "action"));
		}
		catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (1)");
			return;
		}
		// Any other action number, or an unparseable one (handled above), ends with a 400 before
		// the database is touched.
		if (action != Action.RENEW) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (0)");
			return;
		}
		etablissement.getFromRequest(request);
		// A null establishment key after reading the request selects the application-wide
		// administrator.
		boolean renewSuperAdmin = etablissement.etablissement == null;
		message = (String) session.getAttribute("message");
		RequestParameters.initSession(session);
		DbConnection dbcnx = new DbConnection();
		try {
			String start = "";

			if (action == Action.RENEW) {
				if (renewSuperAdmin) {
					Admin admpwd = Admin.renewPwdAdminForEtablissement(dbcnx, etablissement, false);
					message =
							"Le mot de passe de l'administrateur de l'application Quatatro a été mis a jour. Nouveau mot de passe : "
									+ admpwd.user_Pwd;
					// The console line leaves out the new password, which reaches the user through
					// the session message.
					System.out.println("Le mot de passe de l'administrateur de l'application Quatatro a été mis a jour.");
				}
				else {
					// The establishment must already exist. getBean then replaces the request
					// values with the stored row before the password is renewed.
					DbManager dbm = new DbManager(dbcnx,
							"select * from etablissements where etablissement=?",
							etablissement.etablissement);
					if (!dbm.next()) {
						dbm.close();
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (3)");
						return;
					}
					dbm.getBean(etablissement);
					dbm.close();
					Admin admpwd = Admin.renewPwdAdminForEtablissement(dbcnx, etablissement, false);
					message =
							"Le mot de passe de l'administrateur de l'établissement "
									+ etablissement.etablissement
									+ " a été mis a jour. Nouveau mot de passe : "
									+ admpwd.user_Pwd;
					// The establishment key becomes the URL fragment: key 12 redirects to
					// ListeEtablissements.jsp#12, landing on that anchor.
					start = String.valueOf(etablissement.etablissement);
				}
			}
			else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (2)");
				return;
			}
			if (renewSuperAdmin) {
				Dispatcher.go(session, request, response, "../public/Accueil.jsp", message);
			}
			else {
				Dispatcher.go(session, request, response, "../Etablissements/ListeEtablissements.jsp#"
						+ start, etablissement, action, message);
			}
		}
		finally {
			// Closes the connection on every exit, including the early sendError return.
			dbcnx.close();
		}
	}
}
