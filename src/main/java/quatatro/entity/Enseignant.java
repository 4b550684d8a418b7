package quatatro.entity;

import java.sql.ResultSet;
import java.sql.SQLException;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;

/**
 * Entité Enseignant.
 */
public class Enseignant extends User {
	/**
	 * Retourne le type Enseignant de l'entité.
	 * 
	 * @return <code>ENS</code>.
	 */
	@Override
	public String getUserType() {
		// Teacher rows carry the type "ENS".
		return TYPE_ENSEIGNANT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * quatatro.entity.User#putToResultSet(java.sql.ResultSet)
	 */
	@Override
	public void putToResultSet(ResultSet rs) {
		super.putToResultSet(rs);
		try {
			// MAT_PRINC is written only for teachers, after the common User columns.
			rs.updateString("MAT_PRINC", mat_Princ);
			if (etablissement == null) {
				throw new SQLException("Un enseignant doit appartenir à un établissement.");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Récupère l'objet actuel de base de données.
	 * 
	 * @param user
	 *          le user_name de la base de données.
	 * @return cet objet. Si l'utilisateur n'existe pas, retourne un objet vide.
	 */
	public Enseignant getActual(String user) {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'identifiant de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where user_name=? and user_type=?",
					new Object[] { user, TYPE_ENSEIGNANT });

			// Si l'utilisateur existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
				// When the user is not found, a new empty Enseignant is returned, not this one.
				return this;
			}

			// Sinon retourner un nouveau bean
			return new Enseignant();
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Récupère l'objet actuel de base de données d'après son ID.
	 * 
	 * @return cet objet, inchangé si l'utilisateur n'existe pas.
	 */
	public Enseignant getFromId() {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'ID de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where id=? and user_type=?",
					new Object[] { Integer.valueOf(id), TYPE_ENSEIGNANT });

			// Si l'utilisateur existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
			}

			// This object is returned even when no row is found, keeping only its prior fields.
			return this;
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Retourne un objet Enseignant d'après son ID, ou un Enseignant vide si celui-ci
	 * n'existe pas.
	 * 
	 * @param id
	 *          l'ID.
	 * @return l'enseignant.
	 */
	public static Enseignant getFromId(int id) {
		Enseignant enseignant = new Enseignant();
		// Only id is set, so a missing teacher comes back empty except for this id.
		enseignant.id = id;
		return enseignant.getFromId();
	}

	/**
	 * Vérifie si au moins un enseignant existe dans l'établissement donné.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 * @param etablissement
	 *          l'établissement.
	 * @return résultat.
	 */
	public static boolean existInEtablissement(DbConnection dbcnx, String etablissement) {
		boolean exists = false;
		DbManager dbm = new DbManager(dbcnx,
				"select * from utilisateurs where etablissement=? and user_type=?", new Object[] { etablissement,
				TYPE_ENSEIGNANT });
		// Only the first row matters; one matching teacher is enough to return true.
		if (dbm.next()) {
			exists = true;
		}
		dbm.close();

		return exists;
	}
}
