/*
 * Hooks into the servlet container's lifecycle. On startup it keeps the ServletContext in a static
 * field, ensures the tables and an admin exist through DbConnection.initialize, and can regenerate
 * the admin password on request; on shutdown it calls DbConnection.shutdown. Session creation and
 * destruction are only logged. The static mainContext is shared state read by the session
 * callbacks and by Realm, so contextInitialized must run before them, which the container
 * guarantees by starting the context before serving sessions.
 */
package quatatro;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import quatatro.db.DbConnection;
import quatatro.entity.Admin;
import quatatro.entity.Etablissement;
import quatatro.utils.TimeUtils;

public class LifecycleListener  implements ServletContextListener, ServletContextAttributeListener, HttpSessionListener {

	public static ServletContext mainContext = null;
	
	/************************************************************************
	 *
	 * Servlet context.
	 *
	 ************************************************************************/

	public void attributeAdded(ServletContextAttributeEvent event) {
	}

	public void attributeReplaced(ServletContextAttributeEvent event) {
	}

	public void attributeRemoved(ServletContextAttributeEvent event) {
	}

	public void contextDestroyed(ServletContextEvent event) {
		
		System.gc();

		mainContext.log("!===! Arrêt du contexte "+mainContext.getServletContextName()+" sur "+event.getServletContext().getServerInfo()+" démarré. !===!");
		long deb = System.currentTimeMillis();
		
		DbConnection.shutdown();

		long fin = System.currentTimeMillis();
		mainContext.log("!===! Arrêt du contexte "+mainContext.getServletContextName()+" sur "+event.getServletContext().getServerInfo()+" terminé en "+((fin - deb) / TimeUtils.MILLIS)+" secondes. ");
		
	}
	
	public void contextInitialized(ServletContextEvent event) {
		
		System.gc();

		// Stored first because every later log call in this class, and Realm.getDigestedPwd, read
		// this static field.
		mainContext = event.getServletContext();
		mainContext.log("!===! Initialisation du contexte "+mainContext.getServletContextName()+" sur "+event.getServletContext().getServerInfo()+" démarrée. !===!");
		long deb = System.currentTimeMillis();

		/* Initialisation des tables .........................................*/

		boolean forceReinstall = false;
		// Any failure, including the Error thrown when the JNDI data source or the database type
		// is not supported, is printed and swallowed so the web application still finishes
		// starting.
		try {
			DbConnection.initialize(forceReinstall);
		} catch(Throwable th) {
			System.out.println("Erreur DbConnection.initialize("+forceReinstall+") :"+th.getMessage());
			th.printStackTrace(System.out);
		}
		
		// Reset du mot de passe administrateur si demandé
		boolean resetPasswordForSuperAdmin = Boolean.parseBoolean(mainContext.getInitParameter("resetPasswordForSuperAdmin")); 
		// parseBoolean gives true only for the text "true" in any case; an absent init parameter
		// is null and gives false, so the reset runs only when explicitly configured.
		if (resetPasswordForSuperAdmin) {
			DbConnection dbcnx = new DbConnection();
			try {
				Etablissement etablissement = new Etablissement();
				Admin admpwd = Admin.renewPwdAdminForEtablissement(dbcnx, etablissement, true);
				System.out.println("Le mot de passe de l'administrateur de l'application Quatatro a été mis a jour. Nouveau mot de passe : "+admpwd.user_Pwd);
			} finally {
				// Sits in finally so the connection is closed even if the renewal throws. The
				// count query's rows are discarded and only a status line is printed; since a
				// successful SELECT makes execute(sql) return false, that line reads "ERREUR ok"
				// when the query runs.
				dbcnx.execute("select count(*) from rdv"
									+" where (select etablissement from utilisateurs where id=id_eleve) <> (select etablissement from utilisateurs where id=id_enseignant)","ok");
				dbcnx.close();
			}
		}

		long fin = System.currentTimeMillis();
		mainContext.log("!===! Initialisation du contexte "+mainContext.getServletContextName()+" sur "+event.getServletContext().getServerInfo()+" terminée en "+((fin - deb) / TimeUtils.MILLIS)+" secondes. ");
		
	}

	/************************************************************************
	 *
	 * Servlet session.
	 *
	 ************************************************************************/

	public void sessionCreated(HttpSessionEvent event) {

		String sessionID = event.getSession().getId();
		mainContext.log("Session "+sessionID+" créée.");
		
	}
	
	public void sessionDestroyed(HttpSessionEvent event) {
		
		String sessionID = event.getSession().getId();
		mainContext.log("Session "+sessionID+" detruite.");
		
	}
	
}
