package quatatro.entity;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;

/**
 * Entité Etablissement.
 */
public class Etablissement extends Bean {
	/** Identifiant de l'établissement */
	public String etablissement;
	/** Libellé de l'établissement */
	public String libelle;

	/**
	 * Récupère l'établissement de l'utilisateur depuis la base de données.
	 * 
	 * @param user
	 *          le user_name de la base de données.
	 * @return cet objet. Si l'établissement n'existe pas, retourne un objet vide.
	 */
	public Etablissement getActual(String user) {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'identifiant de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select e.* from utilisateurs u join etablissements e on u.etablissement=e.etablissement where user_name=?", new Object[] { user });
			// Si l'établissement existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
				return this;
			}

			// Sinon retourner un nouveau bean
			return new Etablissement();
		} finally {
			dbcnx.close();
		}
	}
}
