/*
 * Runs one SQL statement as a PreparedStatement in its constructor and exposes the resulting
 * ResultSet through a cursor-style next() and typed getters. Parameters are bound in order to
 * placeholders 1..n, and any failure while binding, executing or fetching closes the statement and
 * rethrows as RuntimeException. next() closes the manager itself once the rows run out, while the
 * getters turn SQLException into null or 0. DbManagerUpdatable reuses the package-private
 * constructor with scrollable, updatable result sets.
 */
package quatatro.db;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

import quatatro.entity.Bean;

public class DbManager {

    PreparedStatement ps = null;
    ResultSet rs = null;
    
    public DbManager(DbConnection dbcnx, String sql) {
        
        this(dbcnx, sql, null, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        
    }

    public DbManager(DbConnection dbcnx, String sql, Object... parms) {
        
        this(dbcnx, sql, parms, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        
    }

    DbManager(DbConnection dbcnx, String sql, Object[] parms, int resultsetType, int resultsetConcurrency) {
        
        try {
            // A prepare failure leaves ps null, so there is nothing to close before rethrowing.
            ps = dbcnx.getCnx().prepareStatement(sql, resultsetType, resultsetConcurrency);
        } catch (SQLException e) {
            throw new RuntimeException("Init DbManager: PrepareStatement failed.", e);
        }

        if (parms != null) {
            for (int i = 0; i < parms.length; i++) {
                try {
                    // JDBC parameter indexes start at 1, so new Object[] { "ADM" } binds "ADM" to
                    // the first ?.
                    ps.setObject(i+1, parms[i]);
                } catch (SQLException e) {
                    close();
                    throw new RuntimeException("Init DbManager: SetObject failed.", e);
                }
            }
        }

        try {
            ps.execute();
        } catch (SQLException e) {
            close();
            throw new RuntimeException("Init DbManager: Execute failed for ["+sql+"]", e);
        }
        
        try {
            // For a statement with no result set, such as an update, rs is null and next() or the
            // getters would fail with NullPointerException.
            rs = ps.getResultSet();
        } catch (SQLException e) {
            close();
            throw new RuntimeException("Init DbManager: Get ResultSet failed.", e);
        }
        
    }

    public boolean next() {
        
        try {
            boolean results = rs.next();
            // Closing on exhaustion lets a read loop skip close(); a later explicit close() does
            // no harm because closing an already closed JDBC object has no effect.
            if (!results) close();
            return results;
        } catch (SQLException e) {
            throw new RuntimeException("Get ResultSet failed.", e);
        }
        
    }

    public Bean getBean(Bean bean) {
        
        return bean.getFromResultSet(rs);
        
    }

    public String getString(int columnIndex) {
        
        try {
            return rs.getString(columnIndex);
        } catch (SQLException e) {
            return null;
        }
        
    }
    
    public String getString(String columnName) {
        
        try {
            return rs.getString(columnName);
        } catch (SQLException e) {
            return null;
        }
        
    }
    
    public String getStringEmpty(String columnName) {

        String ret = getString(columnName);
        return (ret == null)?"":ret;
        
    }
    
    public Date getDate(String columnName) {
        
        try {
            return rs.getDate(columnName);
        } catch (SQLException e) {
            return null;
        }
        
    }
    
    public Time getTime(String columnName) {
        
        try {
            return rs.getTime(columnName);
        } catch (SQLException e) {
            return null;
        }
        
    }
    
    public int getInt(int columnIndex) {
        
        try {
            // 0 is returned both for SQL NULL and for a bad column or closed result set, so
            // callers cannot tell these cases apart.
            return rs.getInt(columnIndex);
        } catch (SQLException e) {
            return 0;
        }
        
    }
    
    public int getInt(String columnName) {
        
        try {
            return rs.getInt(columnName);
        } catch (SQLException e) {
            return 0;
        }
        
    }
    
    public void close() {
        
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // Always return normal
            }
        }
        
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                // Always return normal
            }
        }
        
    }

}
