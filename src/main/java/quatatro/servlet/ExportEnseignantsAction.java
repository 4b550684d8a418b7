/*
 * Streams the teacher accounts of the signed-in user's establishment as CSV, taking the rows of
 * utilisateurs whose user_type is ENS. doPost finds the establishment from the authenticated
 * principal's name and queries the matching rows ordered by nom then prenom. It fills one
 * Enseignant bean per row and writes it as a CSV line under a header row whose fourth column holds
 * mat_Princ. doGet delegates to doPost.
 */
package quatatro.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.entity.Enseignant;
import quatatro.entity.Etablissement;
import quatatro.utils.StringUtils;

public class ExportEnseignantsAction extends HttpServlet {
	private static final long serialVersionUID = -376981467761266324L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The content type and its WINDOWS-1252 charset must be set before getWriter is called, or
		// the writer ignores them.
		response.setHeader("content-type", "text/csv; charset=WINDOWS-1252");
		Etablissement etablissement = new Etablissement().getActual(request.getUserPrincipal().getName());
		DbConnection dbcnx = new DbConnection();
		int exp = 0;
		try{
			DbManager dbm = new DbManager(dbcnx, "select * from utilisateurs where etablissement=? and user_type=? order by nom, prenom",
				new Object[]{etablissement.etablissement,"ENS"});
			// An empty result writes nothing at all, not even the header line.
			if(!dbm.next()){
			}
			else{
				response.getWriter().println(StringUtils.putCSVLine(new String[] {"ID", "NOM", "PRENOM", "MAT_PRINC", "USER_NAME(non modifiable)", "USER_PWD"}));
				do{
					Enseignant enseignant = new Enseignant();
					dbm.getBean(enseignant);
					response.getWriter().println(StringUtils.putCSVLine(new String[]{
						String.valueOf(enseignant.id), enseignant.nom, enseignant.prenom, enseignant.mat_Princ, enseignant.user_Name, enseignant.user_Pwd}));
					exp ++;
				}while(dbm.next());
			}
		}
		catch(Exception e){
			// Closing here covers the error exit, and the close after the try covers the normal
			// one, so the connection is released either way.
			e.printStackTrace();
			dbcnx.close();
			throw new ServletException(e);
		}
		dbcnx.close();
	}
}
