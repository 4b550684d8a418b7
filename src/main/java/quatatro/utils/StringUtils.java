package quatatro.utils;

import java.util.Locale;

public final class StringUtils {

	public static final Locale LOCALE = Locale.FRENCH;
	public static final String CSV_STRING_DELIMITER = "\"";
	public static final String CSV_SEPARATOR = ";";

	private StringUtils() {}

	/**
	 * Retourne la chaine de caractères qui suit une chaine donnée, ou retourne null si la chaine donnée n'est
	 * pas trouvée.
	 * @param s		chaine d'entrée
	 * @param start	chaine à partir de laquelle commence le retour de chaine
	 * @return		chaine suivant la chaine start donnée, ou null si la chaine start n'est pas trouvée
	 */
	public static String getAfter(final String s, final String start) {
		String ret = null;
		final int startIndex = s.indexOf(start);
		if (startIndex >= 0) {
			ret = s.substring(startIndex + start.length());
		}
		return ret;
	}

	/**
	 * Retourne la chaine de caractères comprise entre deux autres chaines, ou retourne null si l'une des deux
	 * chaines limites n'est pas trouvée.
	 * @param s		chaine d'entrée
	 * @param start	chaine à partir de laquelle commence le retour de chaine
	 * @param end		chaine à laquelle se termine le retour de chaine
	 * @return		chaine comprise entre les chaines start et end données
	 */
	public static String getBetween(final String s, final String start, final String end) {
		String ret = null;
		final int startIndex = s.indexOf(start);
		final int endIndex = s.indexOf(end, startIndex + start.length());
		if (startIndex >= 0 && endIndex >= 0) {
			ret = s.substring(startIndex + start.length(), endIndex);
		}
		return ret;
	}

	/**
	 * Met les premières lettres en majuscules, les autres en minuscules
	 * @param s chaine à mettre en forme
	 * @return chaine d'entrée mise en forme
	 */
	public static String capitalize(final String s) {
		if (s == null) return s;
		String ret = "";
		boolean firstLetter = true;
		for (int i = 0; i < s.length(); i++) {
			final String let = s.substring(i, i + 1);
			if (!let.equals(" ")) {
				if (firstLetter) {
					ret = ret + let.toUpperCase(LOCALE);
					firstLetter = false;
				}
				else ret = ret + let.toLowerCase(LOCALE);
			}
			else {
				ret = ret + let;
				firstLetter = true;
			}
		}
		return ret;
	}

	/**
	 * Décompose une chaine selon un format CSV.
	 * @param line chaine à découper
	 * @return tableau de chaines résultat du découpage de la chaine d'entrée
	 */
	public static String[] getCSVLine(final String line) {
		String[] parts = line.split(CSV_SEPARATOR);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i] = parts[i].trim();
				if (parts[i].startsWith(CSV_STRING_DELIMITER)) {
					if (parts[i].length() > 1) {
						parts[i] = parts[i].substring(1);
						if (parts[i].endsWith(CSV_STRING_DELIMITER)) {
							if (parts[i].length() > 1) {
								parts[i] = parts[i].substring(0, parts[i].length() - 1);
							}
							else parts[i] = null;
						}
					}
					else parts[i] = null;
				}
			}
		}
		return parts;
	}

	/**
	 * Construit une chaine selon un format CSV.
	 * @param s tableau donnée à transformer en chaine CSV
	 * @return chaine obtenue après réunion du tableau d'entrée
	 */
	public static String putCSVLine(final String[] s) {
		String line = "";
		for (int i = 0; i < s.length; i++) {
			if (s[i] == null) s[i] = "";
		}
		if (s.length > 0) {
			line = line + CSV_STRING_DELIMITER + s[0] + CSV_STRING_DELIMITER;

			for (int i = 1; i < s.length; i++) {
				line = line + CSV_SEPARATOR;
				line = line + CSV_STRING_DELIMITER + s[i] + CSV_STRING_DELIMITER;
			}

			return line;
		}
		else return line;
	}

	public static String[] fixSpaces(final String[] str) {
		for (int j = 0; j < str.length; j++) {
			String s = str[j];
			char c;
			for (int i = 0; i < s.length(); i++) {
				c = s.charAt(i);
				if (Character.getType(c) == Character.SPACE_SEPARATOR) {
					s = s.replace(c, ' ');
				}
			}
			str[j] = s;
		}
		return str;
	}

}
