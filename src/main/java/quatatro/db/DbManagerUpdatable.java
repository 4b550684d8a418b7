package quatatro.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import quatatro.entity.Bean;

/**
 * Opens a scroll-sensitive, updatable result set, so rows can be inserted, updated and deleted
 * through the cursor.
 */
public class DbManagerUpdatable extends DbManager {

	public DbManagerUpdatable(DbConnection dbcnx, String sql) {
		super(dbcnx, sql, null, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
	}

	public DbManagerUpdatable(DbConnection dbcnx, String sql, Object... parms) {
		super(dbcnx, sql, parms, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
	}
	
	/**
	 * Values fill columns 1..n in select-list order. Columns beyond parms.length are left unset.
	 */
	public void insert(Object[] parms) throws SQLException {

		// Se positionner sur la zone d'insertion
		try {
			rs.moveToInsertRow();
		} catch (SQLException e) {
			throw new RuntimeException("Move to Insert row failed.", e);
		}
		
		// Affecter les colonnes dans l'ordre de leur index
		for (int i = 0; i < parms.length; i++) {
			try {
				rs.updateObject(i+1, parms[i]);
			} catch (SQLException e) {
				throw new RuntimeException("Init DbManager: SetObject failed.", e);
			}
		}
		
		// Insérer les données
		try {
			rs.insertRow();
		} catch (SQLException e) {
			// Insert failures such as constraint violations close this manager and reach the caller
			// as SQLException. Positioning and column errors are wrapped in RuntimeException instead.
			close();
			throw e;
		}
		
	}
	
	public void insert(Bean bean) throws SQLException {

		// Se positionner sur la zone d'insertion
		try {
			rs.moveToInsertRow();
		} catch (SQLException e) {
			throw new RuntimeException("Move to Insert row failed.", e);
		}
		
		// Affecter les colonnes
		bean.putToResultSet(rs);
		
		// Insérer les données
		try {
			rs.insertRow();
		} catch (SQLException e) {
			close();
			throw e;
		}
		
	}
	
	/**
	 * Writes to the row the cursor is on, so the caller must already have positioned it, for
	 * example with next().
	 */
	public void update(Bean bean) throws SQLException {

		// Affecter les colonnes
		bean.putToResultSet(rs);
		
		// Mettre à jour les données
		try {
			rs.updateRow();
		} catch (SQLException e) {
			e.printStackTrace(System.out);
			throw e;
		}
		
	}

	public void updateObject(int columnIndex, Object value) {
		
		try {
			rs.updateObject(columnIndex, value);
		} catch (SQLException e) {
			throw new RuntimeException("Find column failed.", e);
		}
		
	}
	
	public void updateObject(String columnName, Object value) {
		
		int columnIndex = 0;
		try {
			// findColumn returns a 1-based index for updateObject.
			columnIndex = rs.findColumn(columnName);
		} catch (SQLException e) {
			throw new RuntimeException("Find column failed.", e);
		}
		
		updateObject(columnIndex,value);
		
	}

	public void updateRow() {
		try {
			rs.updateRow();
		} catch (SQLException e) {
			throw new RuntimeException("UpdateRow failed.", e);
		}
	}
	
	public void deleteRow() {
		
		try {
			rs.deleteRow();
		} catch (SQLException e) {
			throw new RuntimeException("DeleteRow failed.", e);
		}
		
	}

}
