/*
 * Wraps one pooled JDBC connection taken from JNDI at java:comp/env/jdbc/quatatro, detects whether
 * the database is Derby or MySQL, and offers a simple statement executor plus static startup and
 * shutdown routines. Each instance owns its connection and a lazily created Statement, and callers
 * must call close when done. initialize checks for an admin user and delegates table creation to
 * AutoInstall; shutdown asks Derby, and only Derby, to stop through its shutdown URL.
 */
package quatatro.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import quatatro.utils.StringUtils;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class DbConnection {

	// JNDI context root name
	public final static String CONTEXT_ROOT = "java:comp/env";
	public final static String DEFAULT_JNDI_ROOT = "jdbc/quatatro"; 
	
	public final static int DB_TYPE_DERBY = 1; 
	public final static int DB_TYPE_MYSQL = 2; 
	
	private DataSource	dataSource 	= null;
	private Connection 	cnx;
	private final int 	dbType;
	private Statement	stm;	
	
	public DbConnection() {
		try {
            try {
                Context initContext = new InitialContext();
                Context envContext = (Context) initContext.lookup(CONTEXT_ROOT);
                dataSource = (DataSource) envContext.lookup(DEFAULT_JNDI_ROOT);
            } catch (NamingException e) {
                e.printStackTrace();
                throw new Error("ERROR: Datasource not supported: "+e);
            }
		    cnx = dataSource.getConnection();
		    cnx.setAutoCommit(true);
		    
		    // Détection du type de SGBD actuellement utilisé
            String driverName = cnx.getMetaData().getDriverName().toUpperCase(StringUtils.LOCALE);
	        // The driver name is upper-cased, so any name containing "derby" in any case matches;
	        // every other driver fails construction with an Error, so dbType is only ever one of
	        // the two constants.
	        if (driverName.indexOf("DERBY") >= 0) dbType = DB_TYPE_DERBY;
	        else if (driverName.indexOf("MYSQL") >= 0) dbType = DB_TYPE_MYSQL;
	        else {
	            throw new Error("ERROR: Database not supported: "+driverName);
	        }
	        
	        
		} catch (SQLException e) {
			throw new RuntimeException("Connection failed.", e);
		}
	}
    
    public Connection getCnx() {
        return cnx;
    }
	
	public void close() {
		if (cnx != null) {
			try {
				cnx.close();
				cnx = null;
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				// Always return normal
			}
		}
	}
	
	public boolean execute(String sql) {
		if (stm == null) {
			try {
				stm = cnx.createStatement();
			} catch (SQLException e) {
				e.printStackTrace(System.out);
				throw new RuntimeException("Create Statement failed.", e);
			}
		}
		try {
			// Statement.execute returns true when the result is a result set, so this method
			// returns true for DDL and updates, and false both for a successful SELECT and for a
			// failing statement.
			return !stm.execute(sql);
		} catch (SQLException e) {
			e.printStackTrace(System.out);
			return false;
		}
	}
	
	/**
	 * Execute SQL statement and output OK or ERROR to standard output.
	 * 
	 * @param sql
	 * @param message
	 */
	public void execute(String sql, String message) {
	    if (execute(sql)) {
	        System.out.println(message+": ok");
	    } else{
	        System.out.println("ERREUR "+message);
	    }
	}

	/**
	 * Initialize all tables of the database.
	 * @param forceReinstall true if reinstall is forced
	 */
	public static void initialize(boolean forceReinstall) {
		// Created outside the try, so a JNDI or unsupported-database Error propagates to the
		// caller instead of triggering installation.
		DbConnection dbcnx = new DbConnection();
		try {
			// Valide la présence des tables et, si absentes, les créée.

			// Teste la présence de la table des utilisateurs
			DbManager dbm = new DbManager(dbcnx, "select count(*) from utilisateurs where user_type=?", new Object[] { "ADM" });
			// If utilisateurs does not exist the DbManager constructor throws, and the catch below
			// installs the schema.
			boolean hasAdmin = false;
			if (dbm.next()) hasAdmin = (dbm.getInt(1) > 0);
			dbm.close();

			// Installation de la base 
			if (forceReinstall)	AutoInstall.reinstall(dbcnx);
			else if (!hasAdmin)	AutoInstall.install(dbcnx);
		} catch (Exception e) {
			// Installation de la base 
			AutoInstall.install(dbcnx);
		} finally {
			dbcnx.close();
		}
	}

	/**
	 * Shutdown the database
	 */
	public static void shutdown() {
		
		DbConnection dbcnx = new DbConnection();
		int wType = dbcnx.getDbType();
		dbcnx.close();
		
		BasicDataSource dataSource;
	    try {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup(CONTEXT_ROOT);
            // The cast requires the JNDI resource to be a Tomcat DBCP BasicDataSource; any other
            // DataSource throws ClassCastException here.
            dataSource = (BasicDataSource) envContext.lookup(DEFAULT_JNDI_ROOT);
        } catch (NamingException e) {
            e.printStackTrace();
            throw new Error("ERROR: Datasource not supported: "+e);
        }

	    // Keeps the URL before the first semicolon, e.g. "jdbc:derby:quatatro;create=true" becomes
	    // "jdbc:derby:quatatro", then appends ";shutdown=true".
	    String wCnxUrl = dataSource.getUrl().split(";")[0];
	    boolean shutdown;
	    
		if (wType == DB_TYPE_DERBY) {
			shutdown = false;
			try { 
				DriverManager.getConnection(wCnxUrl+";shutdown=true");
			} catch (SQLException e) {
				// Derby reports shutdown by throwing; the flag is set only when the SQLState
				// equals XJ015, and the message below is chosen from that flag. MySQL gets no
				// shutdown call.
				if (e.getSQLState().equals("XJ015")) shutdown = true;
			}
            if (!shutdown)
                System.out.println("La base "+wCnxUrl+" est correctement arrêtée.");
            else 
                System.out.println("La base "+wCnxUrl+" n'est pas correctement arrêtée.");
		}
	}
		
	
	public int getDbType() {
		return dbType;
	}

	public String getCreateTableAutoIncrement() {
		switch (dbType) {
		case DB_TYPE_DERBY: return "GENERATED BY DEFAULT AS IDENTITY (start with 1)";
		case DB_TYPE_MYSQL: return "AUTO_INCREMENT";
		}
		return "";
	}

}
