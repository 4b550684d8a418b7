/*
 * Turns the elements of an XML document into entity records and inserts each record into the
 * database when its element closes, writing an HTML progress log into the shared feedback buffer.
 * startElement builds the record from the element's attributes and holds it in toImport.
 * characters appends element text to a message or establishment label. endElement checks the
 * importer's rights, inserts the record and logs the result. Refused records and failed inserts
 * are counted in err, and endDocument reports that count.
 */
package quatatro.utils;

import java.sql.SQLException;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.db.DbManagerUpdatable;
import quatatro.entity.Admin;
import quatatro.entity.Bean;
import quatatro.entity.Eleve;
import quatatro.entity.Enseignant;
import quatatro.entity.Etablissement;
import quatatro.entity.Messages;
import quatatro.entity.Plage;
import quatatro.entity.Rdv;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	/**
	 * Used for every insert and role creation, while the user lookups below open their own
	 * connections.
	 */
	private DbConnection dbcnx;
	private StringBuffer feedback;
	private Admin importUser;
	Etablissement etablissement;
	Admin admin;
	Enseignant enseignant;
	Eleve eleve;
	Plage plage;
	Rdv rdv;
	Messages messages;
	
	/**
	 * Holds the record for the current element. It is null when the element is not an imported
	 * kind, and characters and endElement then do nothing.
	 */
	Bean toImport = null;
	/**
	 * Counts the records that failed in endElement and is never reset; endDocument reports it.
	 */
	int err = 0;

	public XMLHandler(DbConnection dbcnx, StringBuffer feedback, Admin importUser) {
		super();
		this.dbcnx = dbcnx;
		this.feedback = feedback;
		this.importUser = importUser;
	}

	@Override
	public void startElement(String uri, String localName, String name, final Attributes attrs) throws SAXException {
		// Cleared first, so an element with any other name leaves nothing to insert and no record
		// to receive text.
		toImport = null;
		if (name.equalsIgnoreCase("Etablissement")) {
			etablissement = new Etablissement();
			etablissement.getFromXML(attrs);
			toImport = etablissement;
		}
		else
		if (name.equalsIgnoreCase("User")) {
			// A User element with no user_Type, or with a type other than ADM, ENS or PAR, builds
			// no record and is skipped.
			if (attrs.getValue("user_Type") != null) {
				if (attrs.getValue("user_Type").equals("ADM")) {
					admin = new Admin();
					admin.getFromXML(attrs);
					toImport = admin;
				}
				else
				if (attrs.getValue("user_Type").equals("ENS")) {
					enseignant = new Enseignant();
					enseignant.getFromXML(attrs);
					toImport = enseignant;
				}
				else
				if (attrs.getValue("user_Type").equals("PAR")) {
					eleve = new Eleve();
					eleve.getFromXML(attrs);
					toImport = eleve;
				}
			}
		}
		else
		if (name.equalsIgnoreCase("Plage")) {
			plage = new Plage();
			plage.getFromXML(attrs);
			// The teacher is given by user name and resolved to a database id; an unknown name
			// gives 0.
			plage.id_Enseignant = getUserId(attrs.getValue("user_Enseignant"));
			toImport = plage;
		}
		else
		if (name.equalsIgnoreCase("Rdv")) {
			rdv = new Rdv();
			rdv.getFromXML(attrs);
			rdv.id_Enseignant = getUserId(attrs.getValue("user_Enseignant"));
			rdv.id_Eleve = getUserId(attrs.getValue("user_Eleve"));
			toImport = rdv;
		}
		else
		if (name.equalsIgnoreCase("Message")) {
			messages = new Messages();
			messages.getFromXML(attrs);
			toImport = messages;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A SAX parser may deliver one text node in several calls, so later pieces are appended to
		// the text already stored.
		if (toImport instanceof Messages) {
			if (messages.message == null)
				messages.message = String.valueOf(ch, start, length);
			else
				messages.message += String.valueOf(ch, start, length);
		}
		else
		if (toImport instanceof Etablissement) {
			if (etablissement.libelle == null)
				etablissement.libelle = String.valueOf(ch, start, length);
			else
				etablissement.libelle += String.valueOf(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (toImport == null)
			return;
		try {
			// Un non-super-admin doit importer ses données sur son établissement
			if (importUser.isSuperAdmin() == false) {
				boolean forbidden = true;
				if (toImport instanceof Etablissement) {
					if (importUser.etablissement.equals(etablissement.etablissement))
						forbidden = false;
				}
				else
				if (toImport instanceof Admin) {
					if (importUser.etablissement.equals(admin.etablissement))
						forbidden = false;
				}
				else
				if (toImport instanceof Enseignant) {
					if (importUser.etablissement.equals(enseignant.etablissement))
						forbidden = false;
				}
				else
				if (toImport instanceof Eleve) {
					if (importUser.etablissement.equals(eleve.etablissement))
						forbidden = false;
				}
				else
				if (toImport instanceof Plage) {
					// Slots and appointments carry no establishment of their own, so it is read
					// from the referenced users. An unknown id gives null, equals then fails and
					// the record is refused.
					if (importUser.etablissement.equals(getUserEtablissement(plage.id_Enseignant)))
						forbidden = false;
				}
				else
				if (toImport instanceof Rdv) {
					// An appointment passes only when both the teacher and the pupil belong to the
					// importer's establishment.
					if (importUser.etablissement.equals(getUserEtablissement(rdv.id_Enseignant)) &&
						importUser.etablissement.equals(getUserEtablissement(rdv.id_Eleve)))
						forbidden = false;
				}
				else
				if (toImport instanceof Messages) {
					if (importUser.etablissement.equals(messages.etablissement))
						forbidden = false;
				}
				if (forbidden)
					throw new SQLException("Etabllissement différent de celui de l'utilisateur.");
			}
			if (toImport instanceof Etablissement) {
				// Each record type opens an updatable manager on its target table, inserts the
				// record and closes the manager.
				DbManagerUpdatable dbmu = new DbManagerUpdatable(dbcnx, "select * from etablissements");
				dbmu.insert(toImport);
				dbmu.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Etablissement "+escapeHtml(etablissement.etablissement));
			}
			else
			if (toImport instanceof Admin) {
				DbManagerUpdatable dbmu = new DbManagerUpdatable(dbcnx, "select * from utilisateurs");
				// The flag is set before insert so the insert sees it. Roles are created only
				// after the user row exists, on the same connection.
				admin.pwdIsDigested = true;
				dbmu.insert(toImport);
				admin.createRoles(dbcnx);
				dbmu.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Admin "+escapeHtml(admin.user_Name));
			}
			else
			if (toImport instanceof Enseignant) {
				DbManagerUpdatable dbmu = new DbManagerUpdatable(dbcnx, "select * from utilisateurs");
				enseignant.pwdIsDigested = true;
				dbmu.insert(toImport);
				enseignant.createRoles(dbcnx);
				dbmu.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Enseignant "+escapeHtml(enseignant.getDescription()));
			}
			else
			if (toImport instanceof Eleve) {
				DbManagerUpdatable dbmu = new DbManagerUpdatable(dbcnx, "select * from utilisateurs");
				eleve.pwdIsDigested = true;
				dbmu.insert(toImport);
				eleve.createRoles(dbcnx);
				dbmu.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Elève "+escapeHtml(eleve.getDescription()));
			}
			else
			if (toImport instanceof Plage) {
				// The feedback line looks the teacher up by id again to print its description, and
				// every value is escaped before it goes into the HTML.
				DbManagerUpdatable dbmp = new DbManagerUpdatable(dbcnx, "select * from dispo");
				dbmp.insert(toImport);
				dbmp.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Plage pour "+escapeHtml(Enseignant.getFromId(plage.id_Enseignant).getDescription())+" du "+escapeHtml(plage.date_Dispo)+" : de "+escapeHtml(plage.heure_Debut)+" à "+escapeHtml(plage.heure_Fin));
			}
			else
			if (toImport instanceof Rdv) {
				DbManagerUpdatable dbmr = new DbManagerUpdatable(dbcnx, "select * from rdv");
				dbmr.insert(toImport);
				dbmr.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Rdv pour "+escapeHtml(Enseignant.getFromId(rdv.id_Enseignant).getDescription())+" du "+escapeHtml(rdv.date_Dispo)+" : de "+escapeHtml(rdv.heure_Debut)+" à "+escapeHtml(rdv.heure_Fin)+" de l'élève "+escapeHtml(Eleve.getFromId(rdv.id_Eleve).getDescription()));
			}
			else
			if (toImport instanceof Messages) {
				DbManagerUpdatable dbmm = new DbManagerUpdatable(dbcnx, "select * from messages");
				dbmm.insert(toImport);
				dbmm.close();
				// Feedback HTML
				feedback.append("<br/>Importé: Message pour "+escapeHtml(messages.date_Dispo)+" = "+escapeHtml(messages.message));
			}
			// Echoes each successful import to the console as well as to the feedback.
			if (toImport != null)
				System.out.println("Importé: "+toImport.toString());
		} catch (SQLException e) {
			// The error is counted and logged but not rethrown, so parsing continues with the next
			// element.
			err++;
			// Feedback HTML
			feedback.append("<br/>Erreur: "+escapeHtml(toImport.toString())+"["+escapeHtml(e.getLocalizedMessage())+"]");
			System.out.println("Erreur: "+toImport.toString()+"["+e.getLocalizedMessage()+"]");
		}
		// Cleared so that a later end tag, such as that of an enclosing element, does not insert
		// the same record again.
		toImport = null;
	}

	@Override
	public void endDocument() throws SAXException {
		// With two failed records, for example, the log ends with "Fin de l'import. 2 erreurs."
		feedback.append("<br/><br/>Fin de l'import. "+err+" erreurs.");
	}

	/**
	 * Null prints as "null". For example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(Object value) {
		// Each character is checked once: the five HTML-special characters become entities and all
		// others are copied unchanged.
		final String s = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens and closes its own connection instead of using dbcnx. Nested finally blocks close the
	 * manager and then the connection even when the query throws. Returns the ID column of the
	 * first user with that name, or 0 when no user matches.
	 */
	private int getUserId(String user_name) {
		int i;
		DbConnection dbcnx = new DbConnection();
		try {
			DbManager dbm = null;
			try {
				dbm = new DbManager(dbcnx, "select * from utilisateurs where user_name=?", new Object[] { user_name });
				if (dbm.next())
					i = dbm.getInt("ID");
				else
					i = 0;
			} finally {
				if (dbm != null) dbm.close();
			}
		} finally {
			dbcnx.close();
		}
		return i;
	}

	/**
	 * Uses the same connection and closing pattern as getUserId. Returns the ETABLISSEMENT column
	 * of the user with that id, or null when no row matches.
	 */
	private String getUserEtablissement(final int id) {
		String etablissement;
		DbConnection dbcnx = new DbConnection();
		try {
			DbManager dbm = null;
			try {
				dbm = new DbManager(dbcnx, "select * from utilisateurs where id=?", new Object[] { id });
				if (dbm.next())
					etablissement = dbm.getString("ETABLISSEMENT");
				else
					etablissement = null;
			} finally {
				if (dbm != null) dbm.close();
			}
		} finally {
			dbcnx.close();
		}
		return etablissement;
	}
}
