package quatatro.entity;

import java.sql.ResultSet;

import quatatro.Realm;
import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.utils.StringUtils;

/**
 * Entité utilisateur générique.
 */
public abstract class User extends Bean {
	public int id;
	public String etablissement;
	public String user_Name;
	public String user_Pwd;
	public String user_Type;
	public String nom;
	public String prenom;
	public String classe;
	public String mat_Princ;

	/** Vrai si le mot de passe a déjà été encodé */
	public boolean pwdIsDigested = false;
	/** Le type utilisateur pour le user Elève */
	public static final String TYPE_USER = "PAR";
	/** Le type utilisateur pour le user Enseignant */
	public static final String TYPE_ENSEIGNANT = "ENS";
	/** Le type utilisateur pour le user Admin */
	public static final String TYPE_ADMIN = "ADM";

	/**
	 * Retourne le type de l'entité.
	 * 
	 * @return "PAR" pour les parents, "ENS" pour les enseignants, "ADM" pour les administrateurs.
	 */
	public abstract String getUserType();

	/*
	 * (non-Javadoc)
	 * 
	 * @see quatatro.entity.Bean#getFromResultSet(java.sql.ResultSet)
	 */
	@Override
	public Bean getFromResultSet(ResultSet rs) {
		// Every loaded user has its stored password replaced by Realm.getDisplayPwd's result.
		User rb = (User) super.getFromResultSet(rs);
		// Cacher le mot de passe
		rb.user_Pwd = Realm.getDisplayPwd(rb.user_Pwd);
		return rb;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * quatatro.entity.Bean#putToResultSet(java.sql.ResultSet)
	 */
	@Override
	public void putToResultSet(ResultSet rs) {
		try {
			rs.updateString("ETABLISSEMENT", etablissement);
			rs.updateString("NOM", nom);
			rs.updateString("PRENOM", prenom);
			// The user name is recomputed from etablissement, prenom and nom; the user_Name field
			// is not written.
			rs.updateString("USER_NAME", getUserName());
			rs.updateString("USER_TYPE", getUserType());
			// If pwdIsDigested is set, the value is stored as is. Otherwise a digest is stored,
			// unless Realm.isCached reports the value, in which case the column is left unchanged.
			if (pwdIsDigested) {
				rs.updateString("USER_PWD", user_Pwd);
			} else if (!Realm.isCached(user_Pwd))
				rs.updateString("USER_PWD", Realm.getDigestedPwd(this));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Retourne le nom de l'utilisateur, composé du préfixe de l'établissement, de son
	 * prénom et de son nom. Pour l'établissement "lycee1", le nom "Martin" et le
	 * prénom "Paul", le nom d'utilisateur sera "lycee1.paul.martin".
	 * <p>
	 * Les espaces de début et de fin sont enlevés, les chaines en minuscules (de manière
	 * localisée).
	 * 
	 * @return le nom d'utilisateur.
	 */
	public String getUserName() {
		// Without an etablissement the name has two parts, for example "paul.martin". prenom and
		// nom must be non-null.
		if (etablissement == null)
			return prenom.trim().toLowerCase(StringUtils.LOCALE) + "." + nom.trim().toLowerCase(StringUtils.LOCALE);
		else
			return etablissement.trim().toLowerCase(StringUtils.LOCALE) + "."
					+ prenom.trim().toLowerCase(StringUtils.LOCALE) + "." + nom.trim().toLowerCase(StringUtils.LOCALE);
	}

	/**
	 * Supprime le rôle d'un utilisateur. Maj transactionnelle.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 * @param oldUserName
	 *          le nom de rôle à supprimer.
	 */
	public void removeRoles(DbConnection dbcnx, String oldUserName) {
		// Quotes are doubled to keep the SQL literal well formed; o'neil becomes 'o''neil'.
		dbcnx.execute("delete from roles where user_name='"
				+ oldUserName.replaceAll("'", "''") + "'");
	}

	/**
	 * Créé le rôle d'un utilisateur. Maj transactionnelle.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 */
	public void createRoles(DbConnection dbcnx) {
		// The role row holds the computed user name and the type, with quotes doubled as in
		// removeRoles.
		dbcnx.execute("insert into roles values ('"
				+ getUserName().replaceAll("'", "''") + "','" + getUserType() + "')");
	}

	/**
	 * Vérifie si l'utilisateur existe déjà.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 * @return Vrai si l'utilisateur existe déjà.
	 */
	public boolean exists(DbConnection dbcnx) {
		// "id<>?" excludes the user's own row, so editing a user does not match itself. Names are
		// compared as stored, without the trimming and lower-casing that getUserName applies.
		DbManager dbm = new DbManager(dbcnx,
				"select * from utilisateurs where etablissement=? and nom=? and prenom=? and id<>?", new Object[] {
				etablissement, nom, prenom, Integer.valueOf(id) });
		boolean ret = dbm.next();
		dbm.close();
		return ret;
	}

	/**
	 * Retourne la description de cette entité, de la forme Nom, Prénom.
	 */
	public String getDescription() {
		// nom and prenom must be non-null; both are trimmed before capitalising.
		return StringUtils.capitalize(nom.trim()) + ", " + StringUtils.capitalize(prenom.trim());
	}

	/**
	 * Récupère l'utilisateur d'après son nom de connexion, soit un bean de type
	 * spécifique.
	 * 
	 * @param user
	 *          le nom de connexion.
	 * @return l'utilisateur.
	 */
	public static User get(String user) {
		DbConnection dbcnx = new DbConnection();

		try {
			// Requête SQL sur l'identifiant de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where user_name=?", new Object[] { user });
			// Si l'utilisateur n'existe pas
			if (!dbm.next())
				return null;

			// Récupérer le bean
			User userBean = null;
			// USER_TYPE chooses the subclass. Any other type leaves userBean null, so the method
			// returns null as for a missing user.
			if (dbm.getString("USER_TYPE").equals(TYPE_ADMIN))
				userBean = (User) dbm.getBean(new Admin());
			else if (dbm.getString("USER_TYPE").equals(TYPE_ENSEIGNANT))
				userBean = (User) dbm.getBean(new Enseignant());
			else if (dbm.getString("USER_TYPE").equals(TYPE_USER))
				userBean = (User) dbm.getBean(new Eleve());
			dbm.close();
			return userBean;
		} finally {
			dbcnx.close();
		}
	}
}
