/*
 * Runs the webapp in an embedded Tomcat with its own web.xml and context.xml. Tests get direct
 * JDBC access to the same database, read from the first Resource of context.xml. Every log record
 * reaching the root java.util.logging logger is kept in LOG, and start clears it so that logged
 * only sees messages since the last start. Client sends authenticated GET and multipart POST
 * requests and keeps the status of its last response. start must run before url or any Client
 * request, and stop releases the server so start can run again.
 */
package quatatro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.ApplicationParameter;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

import quatatro.entity.Admin;

/**
 * L'application dans un Tomcat 7 embarqué, avec son web.xml et son context.xml, sur la base
 * MariaDB de context.xml ; un client HTTP authentifié par Digest.
 */
public class TestServer {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static final File WEBAPP = new File("src/main/webapp");
	static final File CONTEXT_XML = new File(WEBAPP, "META-INF/context.xml");
	/**
	 * Filled from server threads and read from the test thread, hence the synchronized blocks on
	 * it.
	 */
	static final List<String> LOG = new ArrayList<String>();
	static Tomcat tomcat;
	static Context context;

	static {
		java.util.logging.Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (LOG) {
					// The raw message text is stored, without any parameters filled in.
					LOG.add(record.getMessage());
				}
			}
			@Override
			public void flush() {}
			@Override
			public void close() {}
		});
	}

	/**
	 * Lets the lambdas given to captureOut throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Exécute l'étape en capturant la sortie standard. */
	static String captureOut(Step step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and UTF-8 is used both to write and to decode the buffer. The original
		// stream is restored even if the step throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			step.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/** Le mot de passe initial du super administrateur, tel que l'application le calcule. */
	static String defaultSuperAdminPwd() {
		// Uses no school, nom from getNameForAdmin and first name admin, with the default
		// requested by true; RulesTest shows this gives the same value on each call.
		Admin adm = new Admin();
		adm.nom = adm.getNameForAdmin();
		adm.prenom = "admin";
		adm.setDefaultPwdForSiteAdmin(true);
		return adm.user_Pwd;
	}

	static Connection connect() throws Exception {
		Element res = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(CONTEXT_XML).getElementsByTagName("Resource").item(0);
		return DriverManager.getConnection(res.getAttribute("url"), res.getAttribute("username"), res.getAttribute("password"));
	}

	/** Vide la base : elle est recréée sans tables. */
	static void resetDatabase() throws Exception {
		try (Connection cnx = connect()) {
			String base = cnx.getCatalog();
			// The database named by the connection is dropped and then created again, empty.
			cnx.createStatement().execute("drop database " + base);
			cnx.createStatement().execute("create database " + base);
		}
	}

	static String queryString(String sql, Object... parms) throws Exception {
		try (Connection cnx = connect(); PreparedStatement ps = cnx.prepareStatement(sql)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < parms.length; i++) ps.setObject(i + 1, parms[i]);
			ResultSet rs = ps.executeQuery();
			// Returns only the first column of the first row, or null when there are no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Démarre l'application ; le journal ne garde que ce qui suit. */
	static void start(boolean resetPasswordForSuperAdmin) throws Exception {
		synchronized (LOG) {
			LOG.clear();
		}
		tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat-test");
		// Port 0 picks a free port, which url reads back from the connector.
		tomcat.setPort(0);
		// Naming is enabled so that the JNDI resources declared in context.xml are available to
		// the application.
		tomcat.enableNaming();
		context = tomcat.addWebapp("/quatatro", WEBAPP.getAbsolutePath());
		context.setConfigFile(CONTEXT_XML.toURI().toURL());
		if (resetPasswordForSuperAdmin) {
			ApplicationParameter parm = new ApplicationParameter();
			parm.setName("resetPasswordForSuperAdmin");
			parm.setValue("true");
			// With override set to false, a context-param of the same name in web.xml does not
			// replace this value.
			parm.setOverride(false);
			context.addApplicationParameter(parm);
		}
		tomcat.start();
	}

	static void stop() throws Exception {
		// destroy follows stop, so a new Tomcat can be built on the next start.
		tomcat.stop();
		tomcat.destroy();
	}

	static String url(String path) {
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + "/quatatro/" + path;
	}

	static boolean logged(String text) {
		synchronized (LOG) {
			for (String line : LOG) if (line != null && line.contains(text)) return true;
		}
		return false;
	}

	/** Un navigateur : ses cookies, ses identifiants Digest, les redirections suivies. */
	static class Client {
		final CloseableHttpClient http;
		int status;

		Client(String user, String pwd) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pwd));
			// The built client keeps cookies, so one Client stays in one session. Each request
			// opens a new connection, and redirects are followed after POST as well as GET.
			http = HttpClients.custom().setDefaultCredentialsProvider(credentials)
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
					.setRedirectStrategy(new LaxRedirectStrategy()).build();
		}

		String get(String path) throws Exception {
			return send(new HttpGet(url(path)));
		}

		/** Envoie un fichier (en WINDOWS-1252, comme les exports) par un formulaire d'import de public/Accueil.jsp. */
		String upload(String path, String fileName, String content) throws Exception {
			HttpPost post = new HttpPost(url(path));
			// The file goes in a part named fichier, encoded in WINDOWS-1252.
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody("fichier", content.getBytes("WINDOWS-1252"),
					org.apache.http.entity.ContentType.DEFAULT_BINARY, fileName).build());
			return send(post);
		}

		String send(HttpUriRequest request) throws Exception {
			try (CloseableHttpResponse response = http.execute(request)) {
				// The status is kept before the body is read. The body is decoded as UTF-8, and a
				// response without an entity gives an empty string.
				status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			}
		}
	}
}
