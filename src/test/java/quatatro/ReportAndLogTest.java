/*
 * Checks the text printed by quatatro.entity.Test.main: one "Field" block per public field, with
 * its flags and annotation attributes. Also checks that Logger output reaches standard output
 * unformatted, apart from a line separator.
 */
package quatatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quatatro.utils.Logger;

public class ReportAndLogTest {

	@Test
	public void reportHasOneBlockPerPublicFieldOfTestDTO() throws Exception {
		// Named in full because the simple name Test is taken by the imported org.junit.Test.
		String report = TestServer.captureOut(() -> quatatro.entity.Test.main(new String[0]));
		for (String field : new String[] { "user", "admin", "dto", "vdto", "v" })
			assertTrue(field, report.contains("Field " + field + " :"));
		assertTrue(report.contains("Field vdto :\n   isDTO=false\n   isCollection=true\n   hasDTOParameter=true"));
		assertTrue(report.contains("Field v :\n   isDTO=false\n   isCollection=true\n   hasDTOParameter=false"));
		String user = report.substring(report.indexOf("Field user :"), report.indexOf("Field admin :"));
		assertTrue(user.contains("Annotation javax.validation.constraints.Min"));
		assertTrue(user.contains("Attribut: value=0"));
		assertTrue(user.contains("Annotation javax.validation.constraints.Max"));
		assertTrue(user.contains("Attribut: value=4"));
		assertTrue(user.contains("Attribut: message=Erreur 2 à afficher"));
	}

	@Test
	public void logReachesStandardOutputFormatted() throws Exception {
		String out = TestServer.captureOut(() -> Logger.log("Import {0} terminé"));
		// The {0} placeholder stays as written, since the call gives no parameter.
		assertEquals("Import {0} terminé" + System.getProperty("line.separator"), out);
	}
}
