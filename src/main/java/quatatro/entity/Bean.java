package quatatro.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.Attributes;

import quatatro.utils.DateUtils;
import quatatro.utils.StringUtils;
import quatatro.utils.TimeUtils;

/**
 * Entité générique. Chaque champ public non statique est une valeur : sa colonne est le nom du
 * champ en majuscules, son paramètre de requête et son attribut XML le nom du champ, sa colonne
 * CSV celle dont l'en-tête en minuscules est le nom du champ en minuscules. Un champ sans colonne,
 * paramètre, attribut ou cellule garde sa valeur.
 */
public abstract class Bean {

	/**
	 * Récupère les valeurs de la ligne courante.
	 * 
	 * @param rs
	 *          le ResultSet positionné sur la ligne.
	 * @return cet objet.
	 */
	public Bean getFromResultSet(ResultSet rs) {
		for (Field field : getValueFields()) {
			try {
				int column = findColumn(rs, field);
				if (column == 0) continue;
				Class<?> type = field.getType();
				if (type == int.class) field.setInt(this, rs.getInt(column));
				else if (type == boolean.class) field.setBoolean(this, rs.getBoolean(column));
				else if (type == Date.class) field.set(this, rs.getDate(column));
				else if (type == Time.class) field.set(this, rs.getTime(column));
				else field.set(this, rs.getString(column));
			} catch (Exception e) {
				throw new RuntimeException("Get column failed.", e);
			}
		}
		return this;
	}

	/**
	 * Affecte les colonnes de la ligne courante (ou de la zone d'insertion).
	 * 
	 * @param rs
	 *          le ResultSet modifiable.
	 */
	public void putToResultSet(ResultSet rs) {
		for (Field field : getValueFields()) {
			try {
				int column = findColumn(rs, field);
				if (column > 0) rs.updateObject(column, field.get(this));
			} catch (Exception e) {
				throw new RuntimeException("Update column failed.", e);
			}
		}
	}

	public Bean getFromRequest(HttpServletRequest request) {
		for (Field field : getValueFields()) setValue(field, request.getParameter(field.getName()));
		return this;
	}

	public Bean getFromXML(Attributes attrs) {
		for (Field field : getValueFields()) setValue(field, attrs.getValue(field.getName()));
		return this;
	}

	/**
	 * @param header
	 *          les index des colonnes, par en-tête en minuscules.
	 * @param line
	 *          les cellules de la ligne.
	 * @return cet objet.
	 */
	public Bean getFromCSV(HashMap<String, Integer> header, String[] line) {
		for (Field field : getValueFields()) {
			Integer column = header.get(field.getName().toLowerCase(StringUtils.LOCALE));
			if (column != null && column < line.length) setValue(field, line[column]);
		}
		return this;
	}

	private List<Field> getValueFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
		}
		return fields;
	}

	/**
	 * Retourne l'index de la colonne du champ, ou 0 si le ResultSet n'a pas cette colonne.
	 */
	private static int findColumn(ResultSet rs, Field field) {
		try {
			return rs.findColumn(field.getName().toUpperCase(StringUtils.LOCALE));
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * Affecte un texte au champ selon son type. Un texte absent, ou vide pour un champ qui n'est pas
	 * une chaine, laisse le champ inchangé.
	 */
	private void setValue(Field field, String value) {
		if (value == null) return;
		Class<?> type = field.getType();
		String text = value.trim();
		try {
			if (type == String.class) field.set(this, value);
			else if (text.length() == 0) return;
			else if (type == int.class) field.setInt(this, Integer.parseInt(text));
			else if (type == boolean.class) field.setBoolean(this, Boolean.parseBoolean(text));
			else if (type == Date.class) field.set(this, DateUtils.parseSQL(text));
			else if (type == Time.class) field.set(this, TimeUtils.parseSQL(text));
		} catch (Exception e) {
			throw new RuntimeException("Valeur incorrecte pour " + field.getName() + ": " + value, e);
		}
	}
}
