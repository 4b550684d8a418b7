/*
 * Imports pupils from an uploaded semicolon-separated CSV file into the signed-in user's
 * establishment. doPost reads the first multipart item and decodes it as WINDOWS-1252. The first
 * line maps column names to indexes. Each later row fills an Eleve bean: an id above zero updates
 * the existing account of that id in the same establishment, and any other id inserts a new
 * account. Roles are rebuilt around every write. Per-row outcomes go into four counters that end
 * up in a summary message sent to the home page.
 */
package quatatro.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quatatro.db.DbConnection;
import quatatro.db.DbManagerUpdatable;
import quatatro.entity.Eleve;
import quatatro.entity.Etablissement;
import quatatro.utils.Dispatcher;
import quatatro.utils.RequestParameters;
import quatatro.utils.StringUtils;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportElevesAction extends HttpServlet {
	private static final long serialVersionUID = -4926956665720768728L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		String etablissement = new Etablissement().getActual(request.getUserPrincipal().getName()).etablissement;

		try{
			//<editor-fold desc="get file">
			if(!ServletFileUpload.isMultipartContent(request)){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (0)");
				return;
			}
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);
			// An empty multipart body ends the request with no response content and no redirect.
			if(!iter.hasNext()){
				return;
			}
			// Only the first part is used. Its form field name must be non-blank, or the request
			// is rejected with 400.
			FileItemStream item = iter.next();
			String nomFichier = item.getFieldName();
			InputStream stream = item.openStream();
			String message = (String) session.getAttribute("message");
			RequestParameters.initSession(session);
			if(nomFichier == null || nomFichier.trim().length() == 0){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (2)");
				return;
			}
			//</editor-fold>

			DbConnection dbcnx = new DbConnection();
			int ins = 0;
			int upd = 0;
			int ignoreins = 0;
			int ignoreupd = 0;
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(stream, "WINDOWS-1252"));
				// Fields are separated by ';' and quoted with '"', and lines starting with '#' are
				// skipped as comments.
				CSVParser parser = new CSVParser(br, new CSVStrategy(';', '"', '#'));
				String[] tth = parser.getLine();
				if(tth != null){
					HashMap<String, Integer> th = new HashMap<String, Integer>();
					for(int i=0; i< tth.length; i++){
						// Headers equal to USER_NAME or USER_TYPE, ignoring case, are left out of
						// th, so getFromCSV cannot take them from the file. An exported header
						// such as "USER_NAME(non modifiable)" is not an exact match, so it stays
						// in th under "user_name(non modifiable)" at index 4. Other headers are
						// lowercased with StringUtils.LOCALE, so "NOM" at column 1 becomes key
						// "nom" → 1.
						if(!"USER_NAME".equalsIgnoreCase(tth[i]) && !"USER_TYPE".equalsIgnoreCase(tth[i])){
							th.put(tth[i].toLowerCase(StringUtils.LOCALE), i);
						}
					}
					String[] tl = parser.getLine();
					while(tl != null){
						tl = StringUtils.fixSpaces(tl);
						Eleve eleve = new Eleve();
						eleve.getFromCSV(th, tl);
						// Forced after parsing so that a row cannot target another establishment.
						eleve.etablissement = etablissement;
						// A positive id means update; zero, a negative value or an id that
						// getFromCSV leaves unset falls into the insert branch.
						if(eleve.id > 0){
							//C'est un update
							if(eleve.exists(dbcnx)){
								//Il existe un utilisateur avec un login déjà existant. On ignore cette opération.
								System.out.println("ERREUR: " + eleve.prenom + " " + eleve.nom + " modification ignoré : cet utilisateur existe déjà.");
								ignoreupd ++;
							}
							else{
								// Matching on both id and etablissement means an id from another
								// establishment is counted as a failed update and not changed.
								DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx,
									"select * from utilisateurs where id=? and etablissement=?",
									new Object[]{eleve.id, etablissement});
								if(dbm.next()){
									Eleve oldEleve = new Eleve();
									// The stored row is read before update so that roles can be
									// removed under the old user name, in case the row changes
									// that name.
									dbm.getBean(oldEleve);
									eleve.removeRoles(dbcnx, oldEleve.getUserName());
									dbm.update(eleve);
									eleve.createRoles(dbcnx);
									dbm.close();
									System.out.println("L'élève " +eleve.prenom + " " + eleve .nom+ " est modifié.");
									upd ++;
								}
								else{
									System.out.println("ERREUR: " + eleve.prenom + " " + eleve .nom+ " modification ignoré : n'existe pas.");
									ignoreupd ++;
								}
							}
						}
						else{
							// Reset to 0 so that a negative id from the file reaches neither
							// exists nor insert.
							eleve.id = 0;
							if(eleve.exists(dbcnx)){
								//Il existe un utilisateur avec un login déjà existant. On ignore cette opération.
								System.out.println("ERREUR: " + eleve.prenom + " " + eleve.nom + " insertion ignorée : cet utilisateur existe déjà.");
								ignoreins ++;
							}
							else{
								// This manager, opened on utilisateurs with id 0, is used only to
								// insert the new row.
								DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx,
									"select * from utilisateurs where id=?", new Object[]{eleve.id});
								try{
									dbm.insert(eleve);
									eleve.createRoles(dbcnx);
									ins ++;
									if(eleve.getUserName().indexOf("abb") >= 0){
										System.out.println(eleve);
									}
									System.out.println("L'élève " +eleve.prenom + " " + eleve .nom+ " est créé.");
								}
								catch(SQLException e){
									ignoreins ++;
									System.out.println("ERREUR: " + eleve.prenom + " " + eleve.nom + " insertion ignorée : cet utilisateur existe déjà.");
								}
								dbm.close();
							}
						}
						tl = parser.getLine();
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
				throw new ServletException(e);
			}
			finally{
				// Runs whether the import finishes or fails, so the connection is released before
				// the summary or the error leaves the method.
				dbcnx.close();
			}
			// The counters build the summary. For 3 inserts, 1 failed insert and 2 updates it
			// reads "Import terminé. <br/>3 élève(s) ajouté(s) [1 ajout(s) en erreur] 2 élève(s)
			// mis à jour".
			message = "Import terminé. <br/>";
			message += ins + " élève(s) ajouté(s) ";
			if(ignoreins > 0){
				message += "[" + ignoreins + " ajout(s) en erreur] ";
			}
			message += upd + " élève(s) mis à jour";
			if(ignoreupd > 0){
				message += "[" + ignoreupd + " ajout(s) en erreur] ";
			}
			Dispatcher.go(session, request, response, "../public/Accueil.jsp", message);
		}
		catch(Throwable e){
			throw new ServletException(e);
		}
	}
}
