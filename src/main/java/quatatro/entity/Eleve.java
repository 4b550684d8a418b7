package quatatro.entity;

import java.sql.ResultSet;
import java.sql.SQLException;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;

/**
 * Entité Elève.
 */
public class Eleve extends User {
	/**
	 * Retourne le type Elève de l'entité.
	 * 
	 * @return <code>PAR</code>.
	 */
	@Override
	public String getUserType() {
		// Pupil accounts use type "PAR" (TYPE_USER).
		return TYPE_USER;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see quatatro.entity.User#putToResultSet(java.sql.ResultSet)
	 */
	@Override
	public void putToResultSet(ResultSet rs) {
		super.putToResultSet(rs);
		try {
			// User.putToResultSet writes the common columns first; CLASSE is written only for
			// pupils.
			rs.updateString("CLASSE", classe);
			if (etablissement == null) {
				throw new SQLException("Un élève doit appartenir à un établissement.");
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
	public Eleve getActual(String user) {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'identifiant de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where user_name=? and user_type=?",
					new Object[] { user, TYPE_USER });

			// Si l'utilisateur existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
				// When the user is not found, a new empty Eleve is returned, not this one.
				return this;
			}

			// Sinon retourner un nouveau bean
			return new Eleve();
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Récupère l'objet actuel de base de données d'après son ID.
	 * 
	 * @return cet objet, inchangé si l'utilisateur n'existe pas.
	 */
	public Eleve getFromId() {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'ID de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where id=? and user_type=?",
					new Object[] { Integer.valueOf(id), TYPE_USER });

			// Si l'utilisateur existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
			}

			// Unlike getActual, this returns this object even when no row is found, with only its
			// prior fields set.
			return this;
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Retourne un objet Elève d'après son ID, ou un Elève vide si celui-ci
	 * n'existe pas.
	 * 
	 * @param id
	 *          l'ID.
	 * @return l'élève.
	 */
	public static Eleve getFromId(int id) {
		Eleve eleve = new Eleve();
		// Only id is set before the lookup, so a missing pupil comes back empty except for this
		// id.
		eleve.id = id;
		return eleve.getFromId();
	}
}
