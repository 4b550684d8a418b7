package quatatro.entity;

import java.sql.Date;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;

/**
 * Entité Messages.
 */
public class Messages extends Bean {
	/** Identifiant de l'établissement */
	public String etablissement;
	/** Date de disponibilite */
	public Date date_Dispo;
	/** Message */
	public String message;

	/**
	 * Récupère le message de disponibilité à une date donnée dans un établissement donné.
	 * 
	 * @param etablissement
	 *          l'etablissement.
	 * @param date
	 *          la date de disponibilite à trouver.
	 * @return le message, ou une chaine vide si aucun message n'existe.
	 */
	public static String getMessage(String etablissement, Date date) {
		DbConnection dbcnx = new DbConnection();
		// The value stays empty when no message exists for that etablissement and date.
		String msg="";

		try {
			// Requête SQL sur l'établissement et la date
			DbManager dbm = new DbManager(dbcnx,
					"select * from messages where etablissement=? and date_dispo=?", new Object[] {
					etablissement, date });
			// Si le message existe
			if (dbm.next()) {
				// Récupérer le message
				msg=dbm.getString("MESSAGE");
				dbm.close();
			}
			return msg;
		} finally {
			dbcnx.close();
		}
	}
}
