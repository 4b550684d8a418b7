/*
 * Accepts an uploaded XML file and runs it through a SAX parser into XMLHandler, which works on a
 * fresh DbConnection and appends its messages to a feedback buffer that is then shown on the home
 * page. The caller's Admin record, found from the authenticated user name, goes to the handler
 * along with the connection and the buffer. Only the first multipart item is read. A request that
 * is not multipart, or whose first item has a blank field name, ends with 400.
 */
package quatatro.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import quatatro.db.DbConnection;
import quatatro.entity.Admin;
import quatatro.utils.Dispatcher;
import quatatro.utils.RequestParameters;
import quatatro.utils.XMLHandler;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImportXmlAction extends HttpServlet {
	private static final long serialVersionUID = 6184530187302771451L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET runs the same code, so it meets the same multipart check.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		Admin importUser = new Admin().getActual(request.getUserPrincipal().getName());

		try{
			//<editor-fold desc="get file">
			if(!ServletFileUpload.isMultipartContent(request)){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (0)");
				return;
			}
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(request);
			if(!iter.hasNext()){
				return;
			}
			FileItemStream item = iter.next();
			String nomFichier = item.getFieldName();
			InputStream stream = item.openStream();
			RequestParameters.initSession(session);
			if(nomFichier == null || nomFichier.trim().length() == 0){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Utilisation invalide (2)");
				return;
			}
			//</editor-fold>

			StringBuffer feedback = new StringBuffer("Import terminé.");
			// The connection is closed in the finally block whether parsing succeeds or throws. A
			// parse failure is printed and rethrown, so no dispatch to the home page happens.
			DbConnection dbcnx = new DbConnection();
			try{
				SAXParserFactory.newInstance().newSAXParser().parse(stream, new XMLHandler(dbcnx, feedback, importUser));
			}
			catch(Exception e){
				e.printStackTrace();
				throw new ServletException(e);
			}
			finally{
				dbcnx.close();
			}
			Dispatcher.go(session, request, response, "../public/Accueil.jsp", feedback.toString());
		}
		catch(Throwable e){
			// Any failure is wrapped again in a ServletException, including the one thrown for a
			// parse error.
			throw new ServletException(e);
		}
	}
}
