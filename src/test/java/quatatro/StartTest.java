/*
 * Starts the application on an emptied database and checks the first install: six tables, and a
 * super administrator with the ADM role. It then covers session logging, a restart that keeps the
 * data, a restart that resets the super administrator password, Digest failure and password
 * renewal. The class setup and two tests stop and start the shared server. superAdminPwd follows
 * each password change, so later tests log in with the current value.
 */
package quatatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quatatro.TestServer.Client;

public class StartTest {

	static String superAdminPwd;

	@BeforeClass
	public static void startOnEmptyDatabase() throws Exception {
		TestServer.resetDatabase();
		TestServer.start(false);
		superAdminPwd = TestServer.defaultSuperAdminPwd();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void firstStartInstallsLaterStartsKeep() throws Exception {
		// The first start creates six tables in the current database.
		assertEquals("6", TestServer.queryString("select count(*) from information_schema.tables where table_schema=database()"));
		String id = TestServer.queryString("select id from utilisateurs where user_name=? and user_type=?", "admin.quatatro", "ADM");
		assertEquals("ADM", TestServer.queryString("select user_role from roles where user_name=?", "admin.quatatro"));

		Client admin = new Client("admin.quatatro", superAdminPwd);
		assertTrue(admin.get("public/Accueil.jsp").contains("Quatatro"));
		assertEquals(200, admin.status);
		// The log is checked for a message on session creation and, after every session is
		// expired, for one on its destruction.
		assertTrue(TestServer.logged("créée."));
		for (Session session : TestServer.context.getManager().findSessions()) session.expire();
		assertTrue(TestServer.logged("detruite."));

		// A stop logs the context shutdown, and the following start must keep the same admin row
		// and add no users.
		TestServer.stop();
		assertTrue(TestServer.logged("Arrêt du contexte quatatro"));
		TestServer.start(false);
		assertEquals(id, TestServer.queryString("select id from utilisateurs where user_name=?", "admin.quatatro"));
		assertEquals("1", TestServer.queryString("select count(*) from utilisateurs"));
	}

	@Test
	public void startWithResetRestoresSuperAdminPassword() throws Exception {
		TestServer.stop();
		// The start with reset prints the new password to standard output, where it is captured.
		String out = TestServer.captureOut(() -> TestServer.start(true));
		superAdminPwd = TestServer.defaultSuperAdminPwd();
		assertTrue(out.contains("Nouveau mot de passe : " + superAdminPwd));
		Client admin = new Client("admin.quatatro", superAdminPwd);
		admin.get("public/Accueil.jsp");
		assertEquals(200, admin.status);
	}

	@Test
	public void wrongPasswordGets401() throws Exception {
		Client intruder = new Client("admin.quatatro", superAdminPwd + "x");
		intruder.get("public/Accueil.jsp");
		assertEquals(401, intruder.status);
	}

	@Test
	public void renewSuperAdminPassword() throws Exception {
		Client admin = new Client("admin.quatatro", superAdminPwd);
		String page = admin.get("Etablissements/RenouvelerMdp?action=9");
		Matcher pwd = Pattern.compile("Nouveau mot de passe : ([0-9]{8})").matcher(page);
		assertTrue(page, pwd.find());
		Client renewed = new Client("admin.quatatro", pwd.group(1));
		renewed.get("public/Accueil.jsp");
		assertEquals(200, renewed.status);
		superAdminPwd = pwd.group(1);

		// An unknown school and an action code other than 9 both give 400.
		renewed.get("Etablissements/RenouvelerMdp?action=9&etablissement=INCONNU");
		assertEquals(400, renewed.status);
		renewed.get("Etablissements/RenouvelerMdp?action=2");
		assertEquals(400, renewed.status);
	}
}
