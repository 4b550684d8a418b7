package quatatro.entity;

import java.sql.Date;
import java.sql.Time;

import quatatro.db.DbConnection;
import quatatro.db.DbManager;

/**
 * Entité Rdv.
 */
public class Rdv extends Bean {
	/** Identifiant de l'élève */
	public int id_Eleve;
	/** Identifiant de l'enseignant */
	public int id_Enseignant;
	/** Date de la plage */
	public Date date_Dispo;
	/** Heure de début */
	public Time heure_Debut;
	/** Heure de fin */
	public Time heure_Fin;

	/**
	 * Vrai si ce rdv recoupe un autre, par comparaison des heures.
	 */
	public boolean overlaps(Rdv rdv) {
		// Strict comparisons mean back-to-back slots such as 09:00–09:30 and 09:30–10:00 do not
		// overlap. Dates are ignored.
		if (heure_Debut.before(rdv.heure_Fin) && rdv.heure_Debut.before(heure_Fin))
			return true;
		return false;
	}

	/**
	 * Vrai si ce rdv existe déjà, par comparaison id_Eleve, id_Enseignant,
	 * date_Dispo et heure_Debut.
	 */
	public boolean exists(DbConnection dbcnx) {
		// heure_Fin is not compared, so a row with the same start but a different end still counts
		// as existing.
		DbManager dbm = new DbManager(dbcnx,
				"select * from rdv where id_eleve=? and id_enseignant=? and date_dispo=? and heure_debut=?",
				new Object[] { Integer.valueOf(id_Eleve), Integer.valueOf(id_Enseignant), date_Dispo,
						heure_Debut });
		boolean ret = dbm.next();
		dbm.close();
		return ret;
	}

	/**
	 * La chaine de description.
	 */
	@Override
	public String toString() {
		// The output lists the same five fields the entity holds, in declaration order.
		return "[Rdv: (id_Eleve=" + id_Eleve + "),(id_Enseignant=" + id_Enseignant
				+ "),(date_Dispo=" + date_Dispo + "),(heure_Debut=" + heure_Debut + "),(heure_Fin="
				+ heure_Fin + ")]";
	}
}
