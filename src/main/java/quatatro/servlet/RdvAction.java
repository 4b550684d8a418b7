/*
 * Creates or deletes an appointment between a student and a teacher for a given date and start
 * time. Each request parses the numeric action, fills an Rdv from the parameters, clears the
 * session and works out which student is acting: an administrator acts for the request's student,
 * and anyone else acts only as themselves. Creation runs three conflict checks, then replaces any
 * appointment of the same student, teacher and date inside one transaction. Deletion removes that
 * row. Every outcome ends in a redirect to Rdv.jsp through Dispatcher, with the message and bean
 * carried in the session.
 */
package quatatro.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quatatro.db.Action;
import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.db.DbManagerUpdatable;
import quatatro.entity.Eleve;
import quatatro.entity.Rdv;
import quatatro.utils.Dispatcher;
import quatatro.utils.RequestParameters;
import quatatro.utils.TimeUtils;

public class RdvAction extends HttpServlet {
	private static final long	serialVersionUID	= 2948714067156928025L;

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession();
		// Must run before any parameter is read, because the servlet API ignores the encoding once
		// parameters have been parsed.
		request.setCharacterEncoding("WINDOWS-1252");
		String message;
		int action = Action.INVALID_ACTION;
		Rdv rdv = new Rdv();
		try {
			action = Integer.parseInt(RequestParameters.getValue(request, "action"));
		}
		catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (1)");
			return;
		}
		rdv.getFromRequest(request);
		message = (String) session.getAttribute("message");
		RequestParameters.initSession(session);
		Eleve eleveinit = new Eleve();
		// An administrator acts for whichever student the request names. Anyone else is resolved
		// from the login name, and for them the posted student id must match.
		if (request.isUserInRole("ADM")) eleveinit = Eleve.getFromId(rdv.id_Eleve);
		else {
			eleveinit = eleveinit.getActual(request.getUserPrincipal().getName());
		}
		// Parses as id == 0 || (mismatch && not ADM): an unknown student is refused for everyone,
		// and a mismatch is refused only for non-administrators. Example: a parent resolved to id
		// 5 who posts id_Eleve 7 gets a 400.
		if (eleveinit.id == 0 || eleveinit.id != rdv.id_Eleve && !request.isUserInRole("ADM")) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (security)");
			return;
		}
		DbConnection dbcnx = new DbConnection();
		try {
			// enregistrement du rdv
			if (action == Action.CREATE) {
				if (rdv.exists(dbcnx)) {
					Dispatcher.error(session, request, response, "Rdv.jsp", rdv, action,
							"Le rendez-vous à " + TimeUtils.format(rdv.heure_Debut) + " existe déjà");
					return;
				}
				// Any row for this teacher at the same date and start time means another student
				// has taken the slot.
				DbManager dbm = new DbManager(dbcnx,
						"select * from rdv where id_enseignant=? and date_dispo=? and heure_debut=?",
						rdv.id_Enseignant, rdv.date_Dispo, rdv.heure_Debut);
				boolean estPrisParEleve = dbm.next();
				dbm.close();
				if (estPrisParEleve) {
					Dispatcher.error(
							session,
							request,
							response,
							"Rdv.jsp",
							rdv,
							action,
							"Le rendez-vous à "
									+ TimeUtils.format(rdv.heure_Debut)
									+ " vient d'être pris par un autre parent. Choisissez un autre, svp.");
					return;
				}
				// A row for this student at the same date and time means the student is already
				// booked then.
				dbm = new DbManager(dbcnx,
						"select * from rdv where id_eleve=? and date_dispo=? and heure_debut=?",
						rdv.id_Eleve, rdv.date_Dispo, rdv.heure_Debut);
				boolean estPrisPourEnseignant = dbm.next();
				dbm.close();
				if (estPrisPourEnseignant) {
					Dispatcher.error(
							session,
							request,
							response,
							"Rdv.jsp",
							rdv,
							action,
							"Vous avez déjà un rendez-vous à "
									+ TimeUtils.format(rdv.heure_Debut)
									+ " avec un autre enseignant. Choisissez un autre horaire, svp.");
					return;
				}
				// Keeps at most one appointment per student, teacher and date: the first existing
				// one is deleted and the new one is inserted.
				DbManagerUpdatable dbmu = new DbManagerUpdatable(dbcnx,
						"select * from rdv where id_eleve=? and id_enseignant=? and date_dispo=?",
						rdv.id_Eleve, rdv.id_Enseignant, rdv.date_Dispo);
				// Autocommit is turned off before the delete so that the delete and the insert
				// commit together. A failed insert rolls back and restores the deleted
				// appointment.
				dbcnx.getCnx().setAutoCommit(false);
				if (dbmu.next()) dbmu.deleteRow();
				dbmu.close();
				dbmu = new DbManagerUpdatable(dbcnx,
						"select * from rdv where id_eleve=? and id_enseignant=? and date_dispo=?",
						rdv.id_Eleve, rdv.id_Enseignant, rdv.date_Dispo);
				try {
					dbmu.insert(rdv);
					dbcnx.getCnx().commit();
					message = "Rendez-vous à " + TimeUtils.format(rdv.heure_Debut) + " créé.";
				}
				catch (SQLException e) {
					e.printStackTrace(System.out);
					// After the rollback, an insert failure is reported to the user as a duplicate
					// appointment.
					dbcnx.getCnx().rollback();
					Dispatcher.error(session, request, response, "Rdv.jsp", rdv, action,
							"Le rendez-vous à " + TimeUtils.format(rdv.heure_Debut) + " existe déjà");
					return;
				}
				dbmu.close();
			}
			else if (action == Action.DELETE) {
				DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx,
						"select * from rdv where id_eleve=? and id_enseignant=? and date_dispo=?",
						rdv.id_Eleve, rdv.id_Enseignant, rdv.date_Dispo);
				if (!dbm.next()) {
					dbm.close();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (3)");
					return;
				}
				// Copies the stored row into rdv, so the confirmation shows the start time from
				// the database rather than from the request.
				dbm.getBean(rdv);
				dbm.deleteRow();
				dbm.close();
				message = "Rendez-vous à " + TimeUtils.format(rdv.heure_Debut) + " supprimé.";
			}
			else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (2)");
				return;
			}
			// Sets the same caller attribute that Dispatcher.error sets, so the success redirect
			// carries it too.
			session.setAttribute("caller", Dispatcher.class.getSimpleName());
			Dispatcher.go(session, request, response, "Rdv.jsp", rdv, action, message);
		}
		catch (SQLException e) {
			throw new ServletException(e);
		}
		finally {
			// Runs on every exit from the try, including the early returns after an error redirect
			// or sendError.
			dbcnx.close();
		}
	}
}
