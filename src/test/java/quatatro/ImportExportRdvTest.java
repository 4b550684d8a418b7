/*
 * Starts the application on an emptied database and imports two schools from one XML file as the
 * super administrator. It then checks the resulting accounts, the CSV imports and exports, the
 * appointment booking rules and direct calls into application classes. All test methods share one
 * server and the imported data, and several of them change it. The school administrator's password
 * is renewed by one test and kept in a static field, so any test that runs later logs in with the
 * current value.
 */
package quatatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quatatro.TestServer.Client;
import quatatro.entity.Eleve;
import quatatro.entity.Enseignant;
import quatatro.entity.Etablissement;
import quatatro.entity.Messages;
import quatatro.entity.User;
import quatatro.utils.Dispatcher;
import quatatro.utils.EnvParameters;

/** Une école importée en XML par le super administrateur, puis gérée par son administrateur. */
public class ImportExportRdvTest {

	/**
	 * The page returned by the import in the class setup, checked by the first test.
	 */
	static String xmlImportPage;
	/**
	 * Starts as the password imported for LYC1's administrator; renewSchoolAdminPassword replaces
	 * it with the renewed value.
	 */
	static String schoolAdminPwd = "initial";

	/** Le mot de passe tel que XMLHandler l'attend : déjà digéré par Realm. */
	static String digested(String prenom, String nom, String pwd) {
		// Only the school, first name, last name and clear password are filled before Realm
		// digests the password.
		Eleve user = new Eleve();
		user.etablissement = "LYC1";
		user.prenom = prenom;
		user.nom = nom;
		user.user_Pwd = pwd;
		return Realm.getDigestedPwd(user);
	}

	/**
	 * Builds one User element for school LYC1. The extra argument holds type-specific attributes
	 * such as a class or main subject, and the password goes in already digested.
	 */
	static String user(String type, String prenom, String nom, String extra, String pwd) {
		return "<User user_Type=\"" + type + "\" etablissement=\"LYC1\" prenom=\"" + prenom + "\" nom=\"" + nom + "\" " + extra
				+ " user_Pwd=\"" + digested(prenom, nom, pwd) + "\"/>\n";
	}

	static String id(String userName) throws Exception {
		// Returns null when no user has that name, which the tests use to check that an account
		// was not created.
		return TestServer.queryString("select id from utilisateurs where user_name=?", userName);
	}

	@BeforeClass
	public static void importSchool() throws Exception {
		// The database is dropped before the start, so the application installs its tables and
		// super administrator on this start.
		TestServer.resetDatabase();
		TestServer.start(false);
		// The two LYC2 users carry the plain password "x" instead of a digest. The slot uses an
		// ISO date while the appointment uses day/month/year, so both date forms go through the
		// import.
		String xml = "<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n<Import>\n"
				+ "<Etablissement etablissement=\"LYC1\">Lycée Un</Etablissement>\n"
				+ user("ADM", "admin", "lyc1", "", schoolAdminPwd)
				+ user("ENS", "Paul", "Durand", "mat_Princ=\"Maths\"", "prof")
				+ user("ENS", "Anne", "Leroy", "mat_Princ=\"Anglais\"", "prof")
				+ user("PAR", "Lea", "Martin", "classe=\"2A\"", "parent")
				+ user("PAR", "Tom", "Petit", "classe=\"2B\"", "parent")
				+ "<Plage user_Enseignant=\"lyc1.paul.durand\" date_Dispo=\"2027-01-15\" heure_Debut=\"17:00\" heure_Fin=\"19:00\" duree=\"10\"/>\n"
				+ "<Rdv user_Enseignant=\"lyc1.paul.durand\" user_Eleve=\"lyc1.lea.martin\" date_Dispo=\"15/01/2027\" heure_Debut=\"17:00\" heure_Fin=\"17:10\"/>\n"
				+ "<Message etablissement=\"LYC1\" date_Dispo=\"2027-01-15\">Réunion parents-professeurs</Message>\n"
				+ "<Etablissement etablissement=\"LYC2\">Lycée Deux</Etablissement>\n"
				+ "<User user_Type=\"ENS\" etablissement=\"LYC2\" prenom=\"Eva\" nom=\"Roux\" user_Pwd=\"x\"/>\n"
				+ "<User user_Type=\"PAR\" etablissement=\"LYC2\" prenom=\"Luc\" nom=\"Noir\" user_Pwd=\"x\"/>\n"
				+ "<Rdv user_Enseignant=\"lyc2.eva.roux\" user_Eleve=\"lyc2.luc.noir\" date_Dispo=\"15/01/2027\" heure_Debut=\"17:00\" heure_Fin=\"17:10\"/>\n</Import>\n";
		// Uploaded with the super administrator's default credentials, which hold because the
		// database was just reset.
		xmlImportPage = new Client("admin.quatatro", TestServer.defaultSuperAdminPwd()).upload("Etablissements/ImportXmlAction", "import.xml", xml);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void xmlImportBySuperAdminAndSchoolAdmin() throws Exception {
		// Each imported element yields one "Importé" line in the feedback; the slot line shows its
		// times with seconds.
		for (String line : new String[] { "Etablissement LYC1", "Admin", "Enseignant Durand, Paul", "Elève Martin, Lea", "Elève Petit, Tom",
				"Plage pour Durand, Paul du 2027-01-15 : de 17:00:00 à 19:00:00", "Rdv pour Durand, Paul du 2027-01-15",
				"Message pour 2027-01-15 = Réunion parents-professeurs" })
			assertTrue(line, xmlImportPage.contains("<br/>Importé: " + line));
		// The LYC2 school, its users and its appointment also import without error for the super
		// administrator.
		assertTrue(xmlImportPage.contains("Fin de l'import. 0 erreurs."));

		Client schoolAdmin = new Client("lyc1.admin.lyc1", schoolAdminPwd);
		// A school administrator who imports a user into another school gets exactly one error,
		// and no account is created.
		String page = schoolAdmin.upload("Etablissements/ImportXmlAction", "autre.xml",
				"<Import><User user_Type=\"ENS\" etablissement=\"LYC2\" prenom=\"Marc\" nom=\"Blanc\" user_Pwd=\"x\"/></Import>");
		assertTrue(page.contains("<br/>Erreur: "));
		assertTrue(page.contains("Fin de l'import. 1 erreurs."));
		assertEquals(null, id("lyc2.marc.blanc"));

		Client superAdmin = new Client("admin.quatatro", TestServer.defaultSuperAdminPwd());
		// Each string closes the user_Type attribute and adds a first and last name, which gives a
		// user with no school. Both uploads fail with 500, and no non-admin user without a school
		// is stored.
		for (String user : new String[] { "PAR\" prenom=\"Sans\" nom=\"Ecole", "ENS\" prenom=\"Prof\" nom=\"Sansecole" }) {
			superAdmin.upload("Etablissements/ImportXmlAction", "sans.xml", "<Import><User user_Type=\"" + user + "\" user_Pwd=\"x\"/></Import>");
			assertEquals(500, superAdmin.status);
		}
		assertEquals("0", TestServer.queryString("select count(*) from utilisateurs where etablissement is null and user_type<>?", "ADM"));
	}

	@Test
	public void renewSchoolAdminPassword() throws Exception {
		Client superAdmin = new Client("admin.quatatro", TestServer.defaultSuperAdminPwd());
		// action=9 with a school renews that school's administrator password, which the page shows
		// as eight digits.
		String page = superAdmin.get("Etablissements/RenouvelerMdp?action=9&etablissement=LYC1");
		assertTrue(page.contains("<h1>Etablissements</h1>"));
		Matcher pwd = Pattern.compile("établissement LYC1 a été mis a jour. Nouveau mot de passe : ([0-9]{8})").matcher(page);
		assertTrue(page, pwd.find());
		Client schoolAdmin = new Client("lyc1.admin.lyc1", pwd.group(1));
		schoolAdmin.get("public/Accueil.jsp");
		assertEquals(200, schoolAdmin.status);
		// Stored for the other tests, since the old password no longer works.
		schoolAdminPwd = pwd.group(1);
	}

	@Test
	public void csvImportsInsertUpdateAndCountDuplicates() throws Exception {
		Client schoolAdmin = new Client("lyc1.admin.lyc1", schoolAdminPwd);
		// Four rows: two new pupils, an update of Lea Martin by id, and a new row for Tom Petit,
		// who already exists and so counts as a failed add. The cached-password marker keeps Lea's
		// stored password, and "Marie Anne" is written with a non-breaking space.
		String page = schoolAdmin.upload("Eleves/ImportElevesAction", "eleves.csv", "\"ID\";\"NOM\";\"PRENOM\";\"CLASSE\";\"USER_PWD\"\n"
				+ "\"\";\"Bernard\";\"Zoe\";\"2C\";\"secret\"\n"
				+ "\"\";\"Moreau\";\"Marie\u00a0Anne\";\"2C\";\"x\"\n"
				+ "\"" + id("lyc1.lea.martin") + "\";\"Martin\";\"Lea\";\"1A\";\"" + Realm.PWDCACHED + "\"\n"
				+ "\"\";\"Petit\";\"Tom\";\"2B\";\"x\"\n");
		assertTrue(page, page.contains("Import terminé. <br/>2 élève(s) ajouté(s) [1 ajout(s) en erreur] 1 élève(s) mis à jour"));
		// The non-breaking space becomes an ordinary space in the user name.
		assertTrue(id("lyc1.marie anne.moreau") != null);
		assertEquals("1A", TestServer.queryString("select classe from utilisateurs where user_name=?", "lyc1.lea.martin"));
		// The new pupil can log in with the clear password given in the file.
		Client zoe = new Client("lyc1.zoe.bernard", "secret");
		zoe.get("public/Accueil.jsp");
		assertEquals(200, zoe.status);

		// The same rules apply to teachers, here with an unquoted header and cells. Morel is
		// added, Durand is updated by id to Physique, and Leroy is refused as an existing teacher.
		page = schoolAdmin.upload("Enseignants/ImportEnseignantsAction", "enseignants.csv", "ID;NOM;PRENOM;MAT_PRINC;USER_PWD\n"
				+ ";Morel;Jean;Histoire;prof\n"
				+ id("lyc1.paul.durand") + ";Durand;Paul;Physique;" + Realm.PWDCACHED + "\n"
				+ ";Leroy;Anne;Anglais;x\n");
		assertTrue(page, page.contains("Import terminé. <br/>1 enseignant(s) ajouté(s) [1 ajout(s) en erreur] 1 enseignant(s) mis à jour"));
		assertEquals("Physique", TestServer.queryString("select mat_princ from utilisateurs where user_name=?", "lyc1.paul.durand"));
		// A teacher added by CSV also gets a role row.
		assertEquals("ENS", TestServer.queryString("select user_role from roles where user_name=?", "lyc1.jean.morel"));

		// A file with only a header adds nothing and still returns the home page.
		page = schoolAdmin.upload("Eleves/ImportElevesAction", "entete.csv", "ID;NOM;PRENOM;CLASSE\n");
		assertEquals(200, schoolAdmin.status);
		assertTrue(page, page.contains("<title>Quatatro - Accueil</title>") && page.contains("0 élève(s) ajouté(s)"));

		// A GET without any uploaded file is refused with 400.
		schoolAdmin.get("Eleves/ImportElevesAction");
		assertEquals(400, schoolAdmin.status);
	}

	@Test
	public void exportsAndReimport() throws Exception {
		Client schoolAdmin = new Client("lyc1.admin.lyc1", schoolAdminPwd);
		// The export is split on either line ending. The first line is the header, and each other
		// line is one LYC1 pupil.
		String[] pupils = schoolAdmin.get("Eleves/ExportElevesAction").split("\r?\n");
		assertEquals("\"ID\";\"NOM\";\"PRENOM\";\"CLASSE\";\"USER_NAME(non modifiable)\";\"USER_PWD\"", pupils[0]);
		assertEquals(TestServer.queryString("select count(*) from utilisateurs where etablissement=? and user_type=?", "LYC1", "PAR"),
				String.valueOf(pupils.length - 1));
		// Passwords are exported as the cached-password marker, not as the stored values.
		assertTrue(pupils[1].endsWith(";\"" + Realm.PWDCACHED + "\""));
		String[] teachers = schoolAdmin.get("Enseignants/ExportEnseignantsAction").split("\r?\n");
		assertEquals(TestServer.queryString("select count(*) from utilisateurs where etablissement=? and user_type=?", "LYC1", "ENS"),
				String.valueOf(teachers.length - 1));
		String rdv = schoolAdmin.get("Rdv/ExportRdvAction");
		assertTrue(rdv, rdv.startsWith("\"ID_ELEVE\";\"NOM_ELEVE\";\"ID_ENSEIGNANT\";\"NOM_ENSEIGNANT\";\"DATE_DISPO\";\"HEURE_DEBUT\";\"HEURE_FIN\""));
		// Appointments of school LYC2 do not appear in LYC1's export.
		assertFalse(rdv, rdv.contains("Noir, Luc"));
		assertTrue(rdv, rdv.contains(";\"Martin, Lea\";\"" + id("lyc1.paul.durand") + "\";\"Durand, Paul\";\"15/01/2027\";\"17:00\";\"17:10\""));

		// All pupil passwords are joined in id order so they can be compared before and after the
		// reimport.
		String passwords = "select group_concat(user_pwd order by id) from utilisateurs where user_type=?";
		String before = TestServer.queryString(passwords, "PAR");
		// Reimporting the export unchanged updates every row and adds none. Every password stays
		// as it was, because each row carries the marker.
		String page = schoolAdmin.upload("Eleves/ImportElevesAction", "export.csv", String.join("\n", pupils));
		assertTrue(page, page.contains("0 élève(s) ajouté(s) " + (pupils.length - 1) + " élève(s) mis à jour"));
		assertEquals(before, TestServer.queryString(passwords, "PAR"));
	}

	@Test
	public void bookAndCancelAppointment() throws Exception {
		Client tom = new Client("lyc1.tom.petit", "parent");
		// Lea Martin already holds Durand's 17:00 slot from the XML import.
		String tomId = id("lyc1.tom.petit"), durand = id("lyc1.paul.durand");
		String slot = "&id_Enseignant=" + durand + "&date_Dispo=15/01/2027&heure_Debut=";
		// action=0 books a slot, and Tom's first booking with Durand is created at 17:10.
		String page = tom.get("Rdv/RdvAction?action=0&id_Eleve=" + tomId + slot + "17:10&heure_Fin=17:20");
		assertTrue(page, page.contains("Rendez-vous à 17:10 créé."));
		assertEquals("17:10:00", TestServer.queryString("select heure_debut from rdv where id_eleve=?", tomId));
		// A second booking by Tom with the same teacher is refused, and his stored start stays
		// 17:10.
		page = tom.get("Rdv/RdvAction?action=0&id_Eleve=" + tomId + slot + "17:30&heure_Fin=17:20");
		assertTrue(page, page.contains("Le rendez-vous à 17:30 existe déjà"));
		assertEquals("17:10:00", TestServer.queryString("select heure_debut from rdv where id_eleve=?", tomId));

		// 17:00 already belongs to Lea, so Tom is told that another parent took it.
		page = tom.get("Rdv/RdvAction?action=0&id_Eleve=" + tomId + slot + "17:00&heure_Fin=17:10");
		assertTrue(page, page.contains("Le rendez-vous à 17:00 vient d'être pris par un autre parent."));
		// Lea cannot book another teacher at the time of her existing appointment.
		page = new Client("lyc1.lea.martin", "parent").get("Rdv/RdvAction?action=0&id_Eleve=" + id("lyc1.lea.martin")
				+ "&id_Enseignant=" + id("lyc1.anne.leroy") + "&date_Dispo=15/01/2027&heure_Debut=17:00&heure_Fin=17:10");
		assertTrue(page, page.contains("Vous avez déjà un rendez-vous à 17:00 avec un autre enseignant."));
		// A parent booking for another family's pupil gets 400, and a teacher making a booking
		// gets 403.
		tom.get("Rdv/RdvAction?action=0&id_Eleve=" + id("lyc1.lea.martin") + slot + "18:00&heure_Fin=18:10");
		assertEquals(400, tom.status);
		Client teacher = new Client("lyc1.paul.durand", "prof");
		teacher.get("Rdv/RdvAction?action=0&id_Eleve=" + tomId + slot + "18:00&heure_Fin=18:10");
		assertEquals(403, teacher.status);

		// action=4 deletes the appointment, leaving Tom with none.
		page = tom.get("Rdv/RdvAction?action=4&id_Eleve=" + tomId + slot + "17:10");
		assertTrue(page, page.contains("Rendez-vous à 17:10 supprimé."));
		assertEquals(null, TestServer.queryString("select heure_debut from rdv where id_eleve=?", tomId));
		// A missing action and an unknown action code both give 400.
		tom.get("Rdv/RdvAction?id_Eleve=" + tomId + slot + "17:10");
		assertEquals(400, tom.status);
		tom.get("Rdv/RdvAction?action=7&id_Eleve=" + tomId + slot + "17:10");
		assertEquals(400, tom.status);
	}

	@Test
	public void pageCallsInsideTheApplication() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The webapp's class loader becomes the context loader, so lookups that go through it,
		// such as JNDI under Tomcat naming, reach the application's environment. The previous
		// loader is restored in finally.
		Thread.currentThread().setContextClassLoader(TestServer.context.getLoader().getClassLoader());
		try {
			assertTrue(User.get("lyc1.anne.leroy") instanceof Enseignant);
			assertEquals(null, User.get("lyc1.inconnu"));
			assertEquals("Petit, Tom", new Eleve().getActual("lyc1.tom.petit").getDescription());
			// An Eleve looked up with a teacher's user name comes back with id 0.
			assertEquals(0, new Eleve().getActual("lyc1.anne.leroy").id);
			assertEquals("Anglais", Enseignant.getFromId(Integer.parseInt(id("lyc1.anne.leroy"))).mat_Princ);
			assertEquals("Lycée Un", new Etablissement().getActual("lyc1.tom.petit").libelle);
			assertEquals("Réunion parents-professeurs", Messages.getMessage("LYC1", Date.valueOf("2027-01-15")));
			// A date with no message gives an empty string, not null.
			assertEquals("", Messages.getMessage("LYC1", Date.valueOf("2027-01-16")));
			assertTrue(EnvParameters.hasKey("jdbc/quatatro"));
			assertEquals("défaut", EnvParameters.getString("absent", "défaut"));
			// Overriding with null removes the earlier override, so the default 10 is returned.
			EnvParameters.override("absent", 20);
			EnvParameters.override("absent", null);
			assertEquals(10, EnvParameters.getInt("absent", 10));

			List<String> calls = new ArrayList<String>();
			// isUserDeleted is false for an existing user and true for an unknown one, and in the
			// unknown case the session is invalidated.
			assertFalse(Dispatcher.isUserDeleted(request("lyc1.tom.petit", calls)));
			assertTrue(Dispatcher.isUserDeleted(request("lyc1.inconnu", calls)));
			assertTrue(calls.contains("invalidate"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/** Une requête de l'utilisateur donné, dont la session note les méthodes appelées. */
	static HttpServletRequest request(String user, List<String> calls) {
		// The session proxy records the name of every method called on it and returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		// The request proxy answers getUserPrincipal with a principal of the given name, and any
		// other method with the session proxy.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getUserPrincipal") ? (Principal) () -> user : session);
	}
}
