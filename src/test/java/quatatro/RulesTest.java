/*
 * Unit checks, run without a server, of the admin naming and default password rules and of strict
 * time overlap for slots and appointments. Also covers the action code flags and descriptions, and
 * the StringUtils CSV and substring helpers.
 */
package quatatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Time;

import org.junit.Test;

import quatatro.db.Action;
import quatatro.entity.Admin;
import quatatro.entity.Plage;
import quatatro.entity.Rdv;
import quatatro.utils.StringUtils;

public class RulesTest {

	/**
	 * etablissement is set first and then nom from getNameForAdmin, as
	 * TestServer.defaultSuperAdminPwd also does with no school.
	 */
	private static Admin admin(String etablissement, String prenom) {
		Admin adm = new Admin();
		adm.etablissement = etablissement;
		adm.nom = adm.getNameForAdmin();
		adm.prenom = prenom;
		return adm;
	}

	@Test
	public void siteAdministratorNameAndPassword() {
		Admin school = admin("Lycee1", "admin");
		// With first name "admin", the user name comes out as school, first name, school, all
		// lowercased.
		assertEquals("lycee1.admin.lycee1", school.getUserName());
		assertTrue(school.isSiteAdmin());
		assertFalse(school.isSuperAdmin());
		// For a school administrator the default password is eight digits and is marked as not
		// digested.
		school.setDefaultPwdForSiteAdmin(true);
		assertTrue(school.user_Pwd.matches("[0-9]{8}"));
		assertFalse(school.pwdIsDigested);

		Admin superAdmin = admin(null, "admin");
		assertEquals("admin.quatatro", superAdmin.getUserName());
		// For the super administrator, true gives the same password on each call and it is not
		// eight digits, while false gives an eight-digit one.
		superAdmin.setDefaultPwdForSiteAdmin(true);
		String defaultPwd = superAdmin.user_Pwd;
		superAdmin.setDefaultPwdForSiteAdmin(true);
		assertEquals(defaultPwd, superAdmin.user_Pwd);
		assertFalse(defaultPwd.matches("[0-9]{8}"));
		superAdmin.setDefaultPwdForSiteAdmin(false);
		assertTrue(superAdmin.user_Pwd.matches("[0-9]{8}"));

		// An admin whose first name is not "admin" is not a site admin, and its password is left
		// unchanged.
		Admin other = admin("Lycee1", "paul");
		other.user_Pwd = "inchangé";
		other.setDefaultPwdForSiteAdmin(false);
		assertFalse(other.isSiteAdmin());
		assertEquals("inchangé", other.user_Pwd);
	}

	private static Plage plage(String debut, String fin) {
		Plage plage = new Plage();
		plage.heure_Debut = Time.valueOf(debut);
		plage.heure_Fin = Time.valueOf(fin);
		return plage;
	}

	private static Rdv rdv(String debut, String fin) {
		Rdv rdv = new Rdv();
		rdv.heure_Debut = Time.valueOf(debut);
		rdv.heure_Fin = Time.valueOf(fin);
		return rdv;
	}

	@Test
	public void overlapsIsStrict() {
		// For both Plage and Rdv, intervals that only touch at an end do not overlap.
		assertFalse(plage("09:00:00", "10:00:00").overlaps(plage("10:00:00", "11:00:00")));
		assertTrue(plage("09:00:00", "10:00:00").overlaps(plage("09:30:00", "11:00:00")));
		assertFalse(rdv("09:30:00", "10:00:00").overlaps(rdv("09:00:00", "09:30:00")));
		assertTrue(rdv("09:00:00", "10:00:00").overlaps(rdv("09:15:00", "09:45:00")));
	}

	@Test
	public void actionCodes() {
		// CREATE allows key edits and MODIFY allows only data edits, while DELETE and RENEW allow
		// neither. RENEW and INVALID_ACTION have an empty description.
		assertTrue(Action.isKeyEditable(Action.CREATE));
		assertFalse(Action.isKeyEditable(Action.MODIFY));
		assertTrue(Action.isDataEditable(Action.MODIFY));
		assertFalse(Action.isDataEditable(Action.DELETE));
		assertFalse(Action.isDataEditable(Action.RENEW));
		assertEquals("Suppression", Action.getDescription(Action.DELETE));
		assertEquals("", Action.getDescription(Action.RENEW));
		assertEquals("", Action.getDescription(Action.INVALID_ACTION));
	}

	@Test
	public void csvLineRoundTrip() {
		// Every cell is quoted and cells are separated by semicolons. A null cell is written as an
		// empty quoted cell and is read back as null.
		String line = StringUtils.putCSVLine(new String[] { "12", "Dupont", "Marie Anne", null });
		assertEquals("\"12\";\"Dupont\";\"Marie Anne\";\"\"", line);
		String[] cells = StringUtils.getCSVLine(line);
		assertEquals("Marie Anne", cells[2]);
		assertNull(cells[3]);
	}

	@Test
	public void betweenIdenticalMarkers() {
		// With the same marker on both sides, the text between its first and second occurrence is
		// returned.
		assertEquals("b", StringUtils.getBetween("a|b|c", "|", "|"));
	}
}
