package quatatro.db;

/**
 * Action codes are plain ints. The values are not contiguous, and INVALID_ACTION and RENEW have no
 * label.
 */
public class Action {

	public static final int INVALID_ACTION	= -1;
	public static final int CREATE			= 0;
	public static final int MODIFY			= 2;
	public static final int DELETE			= 4;
	public static final int DISPLAY			= 5;
	public static final int DETAIL			= 8;
	public static final int RENEW			= 9;
	
	/**
	 * Return true if the key is editable for the action.
	 * 
	 * @param action to test
	 * @return true if the key is editable for the action.
	 */
	public static boolean isKeyEditable(int action) {
		
		switch(action) {
		case CREATE: return true;
		}

		// Only CREATE lets the key be edited. Every other code, including unknown ones, gives
		// false.
		return false;
	
	}
	
	/**
	 * Return true if the data is editable for the action.
	 * 
	 * @param action to test
	 * @return true if the data is editable for the action.
	 */
	public static boolean isDataEditable(int action) {
		
		switch(action) {
		case CREATE:
		case MODIFY: 	return true;
		case DELETE: 	return false;
		case DETAIL: 	return false;
		}

		// DISPLAY, RENEW and unknown codes fall through to here and are read-only.
		return false;
	
	}
	
	/**
	 * Return the French label for the action.
	 * 
	 * @param action to test
	 * @return The French label for the action
	 */
	public static String getDescription(int action) {
		
		switch(action) {
		case CREATE: 	return "Création";
		case MODIFY: 	return "Modification";
		case DELETE: 	return "Suppression";
		case DISPLAY: 	return "Affichage";
		case DETAIL: 	return "Détails";
		}

		// RENEW and unknown codes get an empty label.
		return "";
	
	}
	
}
