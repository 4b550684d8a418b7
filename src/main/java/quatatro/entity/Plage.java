package quatatro.entity;

import java.sql.Date;
import java.sql.Time;

/**
 * Entité Plage.
 */
public class Plage extends Bean {
	/** Identifiant de l'enseignant */
	public int id_Enseignant;
	/** Date de la plage */
	public Date date_Dispo;
	/** Heure de début */
	public Time heure_Debut;
	/** Heure de fin */
	public Time heure_Fin;
	/** Durée */
	public int duree;

	/**
	 * Vrai si cette plage recoupe une autre, par comparaison des heures.
	 */
	public boolean overlaps(Plage plage) {
		// Both comparisons are strict, so 09:00–10:00 and 10:00–11:00 do not overlap. date_Dispo
		// is not compared.
		if (heure_Debut.before(plage.heure_Fin)
				&& plage.heure_Debut.before(heure_Fin))
			return true;
		return false;
	}
}
