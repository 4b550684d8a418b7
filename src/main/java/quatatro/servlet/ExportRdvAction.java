/*
 * Exports as CSV every rdv row whose id_eleve belongs to a user of the signed-in user's
 * establishment. The rows are ordered by pupil, teacher, date_dispo and heure_debut. Each row is
 * loaded into an Rdv bean. Its pupil and teacher ids are turned into display names by loading an
 * Eleve and an Enseignant for each row. Dates and times are formatted by DateUtils and TimeUtils
 * before being written. doGet delegates to doPost.
 */
package quatatro.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.entity.Eleve;
import quatatro.entity.Enseignant;
import quatatro.entity.Etablissement;
import quatatro.entity.Rdv;
import quatatro.utils.DateUtils;
import quatatro.utils.StringUtils;
import quatatro.utils.TimeUtils;

public class ExportRdvAction extends HttpServlet {
	private static final long serialVersionUID = -4926956665720768728L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("content-type", "text/csv; charset=WINDOWS-1252");
		Etablissement etablissement = new Etablissement().getActual(request.getUserPrincipal().getName());
		DbConnection dbcnx = new DbConnection();
		int exp = 0;
		try{
			// The subquery filters on id_eleve only: a meeting is included whenever its pupil is
			// in the establishment, whatever the teacher's establishment.
			DbManager dbm = new DbManager(dbcnx,
				"select * from rdv where id_eleve in (select id from utilisateurs where etablissement=?) order by id_eleve, id_enseignant, date_dispo, heure_debut",
				new Object[] {etablissement.etablissement});
			// Without any matching meeting the body stays empty; the header is written only once a
			// first row exists.
			if(! dbm.next()){
			}
			else{
				response.getWriter().println(StringUtils.putCSVLine(new String[] {"ID_ELEVE", "NOM_ELEVE", "ID_ENSEIGNANT", "NOM_ENSEIGNANT", "DATE_DISPO", "HEURE_DEBUT", "HEURE_FIN"}));
				do{
					Rdv rdv = new Rdv();
					dbm.getBean(rdv);
					Eleve eleve = new Eleve();
					eleve.id = rdv.id_Eleve;
					Enseignant enseignant = new Enseignant();
					enseignant.id = rdv.id_Enseignant;
					// Two lookups run per exported row, one through getFromId for the pupil and
					// one for the teacher. Only the id of each bean is set beforehand, and
					// getDescription then supplies the name column.
					response.getWriter().println(StringUtils.putCSVLine(new String[] {
						String.valueOf(rdv.id_Eleve), eleve.getFromId().getDescription(),
						String.valueOf(rdv.id_Enseignant), enseignant.getFromId().getDescription(),
						DateUtils.format(rdv.date_Dispo), TimeUtils.format(rdv.heure_Debut), TimeUtils.format(rdv.heure_Fin)}));
					exp ++;
				}while(dbm.next());
			}
		}
		catch (Exception e){
			// The connection is closed before the exception is rethrown as a ServletException,
			// mirroring the close at the end of the normal path.
			e.printStackTrace();
			dbcnx.close();
			throw new ServletException(e);
		}
		dbcnx.close();
	}
}
