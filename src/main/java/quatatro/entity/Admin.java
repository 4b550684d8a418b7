package quatatro.entity;

import java.sql.ResultSet;
import java.sql.SQLException;

import quatatro.Realm;
import quatatro.db.DbConnection;
import quatatro.db.DbManager;
import quatatro.db.DbManagerUpdatable;
import quatatro.utils.StringUtils;

/**
 * Entité Administrateur.
 */
public class Admin extends User {
	/**
	 * Retourne le type Administrateur de l'entité.
	 * 
	 * @return <code>ADM</code>.
	 */
	@Override
	public String getUserType() {
		// Admin rows carry the type "ADM", which every Admin query below filters on.
		return TYPE_ADMIN;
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
	}

	/**
	 * Récupère l'objet actuel de base de données.
	 * 
	 * @param user
	 *          le user_name de la base de données.
	 * @return cet objet. Si l'utilisateur n'existe pas, retourne un objet vide.
	 */
	public Admin getActual(String user) {
		DbConnection dbcnx = new DbConnection();

		// The connection is closed on every path, including the not-found one.
		try {
			// Requête SQL sur l'identifiant de l'utilisateur
			DbManager dbm = new DbManager(dbcnx,
					"select * from utilisateurs where user_name=? and user_type=?",
					new Object[] { user, TYPE_ADMIN });

			// Si l'utilisateur existe
			if (dbm.next()) {
				// Récupérer le bean
				dbm.getBean(this);
				dbm.close();
				// When the user is found, this object is filled and returned. Otherwise a new
				// empty Admin is returned instead, so callers must use the return value.
				return this;
			}

			// Sinon retourner un nouveau bean
			return new Admin();
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Vrai si l'administrateur est le super-administrateur de Quatatro, i.e.
	 * <code>etablissement==null</code>.
	 * 
	 * @return resultat.
	 */
	public boolean isSuperAdmin() {
		// An admin with no etablissement is the super-administrator.
		if (etablissement == null)
			return true;
		return false;
	}

	/**
	 * Créé un administrateur pour l'établissement, si celui-ci n'existe pas. S'il
	 * existe, il n'est pas créé.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 * @param etablissement
	 *          l'établissement de création.
	 * @return l'objet administrateur de l'établissement.
	 */
	public static Admin createAdminForEtablissement(DbConnection dbcnx,
			Etablissement etablissement) {
		// Fields are set in this order because getNameForAdmin reads etablissement, and
		// setDefaultPwdForSiteAdmin calls getUserName, which needs etablissement, prenom and nom.
		Admin adm = new Admin();
		adm.etablissement = etablissement.etablissement;
		adm.nom = adm.getNameForAdmin();
		adm.prenom = "admin";
		// For etablissement "Lycee1" the user name is "lycee1.admin.lycee1", which isSiteAdmin
		// accepts, so a password is always assigned here.
		adm.setDefaultPwdForSiteAdmin(true);

		// Créer l'administrateur
		DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx,
				"select * from utilisateurs where id=?", new Object[] { Integer.valueOf(0) });
		try {
			// Créer le bean
			dbm.insert(adm);
			adm.createRoles(dbcnx);
			System.out.println(adm.prenom + " " + adm.nom + " créé.");
		} catch (SQLException e) {
			// Any SQLException from the insert or the role creation is reported as an existing
			// admin. In both cases adm is returned as built in memory and is not reloaded.
			e.printStackTrace(System.out);
			System.out.println("L'admin " + adm.prenom + " " + adm.nom
					+ " existe déjà");
		}
		dbm.close();
		return adm;
	}

	/**
	 * Renouvelle le mot de passe d'un administrateur pour l'établissement.
	 * 
	 * @param dbcnx
	 *          la connexion à la base de données.
	 * @param etablissement
	 *          l'établissement de l'administrateur.
	 * @param defaultPwd
	 *          Vrai si le mot de passe par défaut doit être utilisé.
	 * @return l'objet administrateur de l'établissement.
	 */
	public static Admin renewPwdAdminForEtablissement(DbConnection dbcnx,
			Etablissement etablissement, boolean defaultPwd) {
		Admin adm = new Admin();
		adm.etablissement = etablissement.etablissement;
		adm.nom = adm.getNameForAdmin();
		adm.prenom = "admin";

		// Rechercher l'administrateur
		DbManagerUpdatable dbm = new DbManagerUpdatable(dbcnx,
				"select * from utilisateurs where user_name=?", new Object[] { adm
				.getUserName() });
		// If no row matches, adm is returned unsaved and its password is left unset.
		if (dbm.next()) {
			try {
				// Mettre à jour le bean
				adm = (Admin) dbm.getBean(adm);
				// The password is set after getBean so that the loaded value does not overwrite
				// it.
				adm.setDefaultPwdForSiteAdmin(defaultPwd);
				dbm.update(adm);
				System.out.println(adm.prenom + " " + adm.nom + " (" + adm.getUserName()
						+ ") mis à jour.");
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				System.out.println("L'admin " + adm.prenom + " " + adm.nom
						+ " n'existe pas.");
			}
		}
		dbm.close();
		return adm;
	}

	/**
	 * Vrai si l'administrateur est administrateur d'un site.
	 * 
	 * @return resultat.
	 */
	public boolean isSiteAdmin() {
		// The user name must equal "<etab>.admin.<etab>" in lower case, or "admin.quatatro" for the
		// super-administrator. For example, "lycee1.admin.lycee1".
		if (getUserName() != null
				&& getUserName().equals(
						(isSuperAdmin() ? "" : etablissement.toLowerCase(StringUtils.LOCALE) + ".")
								+ "admin." + (isSuperAdmin() ? "quatatro" : etablissement.toLowerCase(StringUtils.LOCALE))))
			return true;
		return false;
	}

	/**
	 * Retourner le nom pour l'administrateur courant.
	 * 
	 * @return nom de l'administrateur.
	 */
	public String getNameForAdmin() {
		// The super-administrator's admin name is "quatatro"; any other admin uses its etablissement
		// in lower case.
		if (isSuperAdmin())
			return "quatatro";
		else
			return etablissement.toLowerCase(StringUtils.LOCALE);
	}

	/**
	 * Définit le mot de passe par défaut pour un administrateur de site.
	 * 
	 * @param defaultPwd
	 *          Vrai si le mot de passe par défaut doit être utilisé.
	 */
	public void setDefaultPwdForSiteAdmin(boolean defaultPwd) {
		// Only site-admin names get a password here; for any other user name, user_Pwd is left
		// untouched.
		if (isSiteAdmin()) {
			// Mot de passe par défaut, ne doit pas être digéré.
			pwdIsDigested = false;

			StringBuffer p = new StringBuffer();
			p.append('k');
			p.append('e');
			p.append('l');
			p.append('a');
			p.append('d');
			p.append('m');
			// The fixed default value is used only for the super-administrator when defaultPwd is
			// true. Every other site admin gets a random password from Realm.getNew().
			if (isSuperAdmin() && defaultPwd) {
				p.append('1');
				p.append('0');
				p.append('1');
				p.append('0');
			} else
				// Créer un nouveau mot de passe aléatoire
				p = new StringBuffer(Realm.getNew());
			user_Pwd = p.toString();
		}
	}
}
