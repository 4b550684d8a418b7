/*
 * Streams the pupil accounts of the signed-in user's establishment as CSV, taking the rows of
 * utilisateurs whose user_type is PAR. doPost finds the establishment from the authenticated
 * principal's name and queries the matching rows sorted by nom then prenom. It copies each row
 * into an Eleve bean and writes one CSV line per bean after a single header row. doGet delegates
 * to doPost, so both verbs give the same export.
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
import quatatro.entity.Etablissement;
import quatatro.utils.StringUtils;

public class ExportElevesAction extends HttpServlet {
	private static final long serialVersionUID = 4673019756418207418L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before getWriter is first called, because the writer's charset is fixed once it has
		// been obtained.
		response.setHeader("content-type", "text/csv; charset=WINDOWS-1252");
		// Needs an authenticated request: the principal's name is what selects the establishment
		// whose rows are exported.
		Etablissement etablissement = new Etablissement().getActual(request.getUserPrincipal().getName());
		DbConnection dbcnx = new DbConnection();
		int exp = 0;
		try{
			DbManager dbm = new DbManager(dbcnx, "select * from utilisateurs where etablissement=? and user_type=? order by nom, prenom",
				new Object[] {etablissement.etablissement, "PAR"});
			// When no row matches, nothing is written, not even the header, so the response body
			// is empty.
			if(! dbm.next()){
			}
			else{
				response.getWriter().println(StringUtils.putCSVLine(new String[] {"ID", "NOM", "PRENOM", "CLASSE", "USER_NAME(non modifiable)", "USER_PWD"}));
				do{
					Eleve eleve = new Eleve();
					dbm.getBean(eleve);
					response.getWriter().println(StringUtils.putCSVLine(new String[] {
						String.valueOf(eleve.id), eleve.nom, eleve.prenom, eleve.classe, eleve.user_Name, eleve.user_Pwd}));
					exp ++;
				}while(dbm.next());
			}
		}
		catch (Exception e){
			// On failure the connection is closed here before the rethrow; on success it is closed
			// after the loop, so both exits release it.
			e.printStackTrace();
			dbcnx.close();
			throw new ServletException(e);
		}
		dbcnx.close();
	}
}
