package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Some common functionality for handling the JChem DB is collected in this
 * class.
 * 
 */
public class DBUtil {

    /**
     * getDefaultIndexName builds names from this prefix, and dropColumn relies on that to find the
     * index it drops.
     */
    public static final String INDEX_PREFIX = "idx_";

    /**
     * Used by createNullConstraint, so addColumn and dropColumn compute the same constraint name
     * for dbms type 2.
     */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";

    /**
     * The single table name passed with these statements fills the [TABLENAME] placeholder.
     */
    public static final String GET_ROW_COUNT_SQL = "SELECT COUNT(*) FROM [TABLENAME]";
    public static final String DROP_TABLE_SQL = "DROP TABLE [TABLENAME]";
    public static final String DROP_TABLE_ORACLE_SQL = "DROP TABLE [TABLENAME] CASCADE CONSTRAINTS";
    public static final String DROP_TABLE_POSTGRES_SQL = "DROP TABLE [TABLENAME] CASCADE";
    
    /**
     * @param con DB connection
     * @param tableName DB table name
     * @return number of rows. Executes 
     * 
     * SELECT COUNT(*) FROM tableName
     * @throws SQLException
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException {
        int count;
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                GET_ROW_COUNT_SQL, tableName);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                // COUNT(*) returns exactly one row, so the result of next() is not checked.
                rs.next();
                count = rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return count;
    }
    
    /**
     * Executes 
     * 
     * SELECT COUNT(*) FROM tableName
     * 
     * @param ch Connection Handler
     * @param tableName
     * @return number of rows
     * @throws Exception
     */
    public static int getRowCount(ConnectionHandler ch, String tableName) throws Exception {
        // The count uses the handler's current connection.
        return getRowCount(ch.getConnection(), tableName);
    }
    

    /**
     * Execute a <code>DROP TABLE TABLE_NAME</code> statement.
     * 
     * Special DDL at drop in Oracle and Postgres: syntax: "drop table <name> cascade constraints".
     * C.f. also, from Oracle doc:  Using CASCADE CONSTRAINTS in the DROP TABLE statement causes the dropping of all referential integrity constraints
     * that refer to primary or unique keys in the dropped table. If you omit this clause and such referential integrity constraints exist, then the database
     * returns an error and does not drop the table.
     * 
     * @param con
     * @param tableName
     * @throws SQLException
     */
    public static void dropTable(Connection con, String tableName) throws SQLException {
        int dbmsType=DatabaseOptions.getDBMSType(con);
    	// Dbms type 10 is rejected before any SQL is built.
    	if (dbmsType == 10)
    		throw new IllegalArgumentException("JChem does not support table dropping for Composite Databases.");
    	
        String sqlString;
        int dbms = DatabaseOptions.getDBMSType(con);
        // Dbms types 1 and 7 get their own cascading DROP form; every other type gets the plain
        // statement.
        if (dbms == 1) {
            sqlString = DBUtil.DROP_TABLE_ORACLE_SQL;
        } else if (dbms == 7) {
            sqlString = DBUtil.DROP_TABLE_POSTGRES_SQL;
        } else {
            sqlString = DBUtil.DROP_TABLE_SQL;
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                sqlString, tableName);
        try {
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

	/**
	 * Adds a new column to a structure table.
	 * 
	 * @param con JDBC connection
	 * @param tableName Name of the table to modify
	 * @param columnName Name of the column to add
	 * @param sqlType the SQL type of the new column, see {@link java.sql.Types}
	 * @throws SQLException
	 */
	public static void addColumn(Connection con, String tableName,
			String columnName, int sqlType) throws SQLException {
		TypeConverter tc=new TypeConverter(con);				
		String fieldType =tc.getLocalTypeByCode(sqlType);
		addColumn(con, tableName, columnName, fieldType);
	}

	/**
	 * Adds a new column with allowed NULL values to a structure
	 * table with the given type.
	 * 
	 * @param con JDBC connection
	 * @param tableName Name of the table to modify
	 * @param columnName Name of the column to add
	 * @param fieldType SQL type of the new column
	 * @throws SQLException
	 */
	public static void addColumn(Connection con, String tableName,
			String columnName, String fieldType) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        // Dbms type 10 is rejected before any SQL is built, as in dropTable.
        if(dbms==10)
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
           
        String sqlString;
        Map<String,String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME",tableName);
        parameters.put("COLUMNNAME",columnName);
        parameters.put("FIELDTYPE",fieldType);


        // the new column allows NULL values
        if (dbms == 4) {
            // Dbms type 4 uses the ADD COLUMN form with no DEFAULT clause.
            sqlString = "ALTER TABLE [TABLENAME] ADD COLUMN [COLUMNNAME] [FIELDTYPE]";
        } else if (dbms == 2) {
            // The named default constraint lets dropColumn remove it later under the same computed
            // name.
            parameters.put("NULLCONSTRAINT",createNullConstraint(tableName, columnName));
            sqlString = "ALTER TABLE [TABLENAME] ADD [COLUMNNAME] [FIELDTYPE], "
                   + "CONSTRAINT [NULLCONSTRAINT] DEFAULT NULL FOR [COLUMNNAME]";
        } else {
            sqlString = "ALTER TABLE [TABLENAME] ADD [COLUMNNAME] [FIELDTYPE] DEFAULT NULL";
        }
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                sqlString,parameters);
        try {
            stmt.executeUpdate();
        } finally {
            stmt.close();
		}
	}

	private static String createNullConstraint(String tableName, String columnName) {
		// "schema.cd_tab" with "MolWeight" gives "null_schema_cd_tab_molweight". Dots become
		// underscores and the column name is lowercased, but the table name keeps its case.
		return MSSQL_NULL_CONSTRAINT_PREFIX 
				+ tableName.replace(".", "_") + "_" + columnName.toLowerCase();
	}

	/**
	 * Drops a column and its properties (i.e. index and constraint) from a
	 * structure table.
	 * 
	 * @param con JDBC connection
	 * @param tableName Name of the table to modify
	 * @param columnName Name of the column to delete
	 * @throws SQLException
	 */
	public static void dropColumn(Connection con, String tableName,
			String columnName) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if(dbms==10)
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        
        Map<String,String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME",tableName);
        parameters.put("COLUMNNAME",columnName);

        PreparedStatement stmt;
        String sql;
        
        // The constraint and the index are dropped before the column. Failures in these steps are
        // ignored, so a column that never had them is still dropped.
        if (dbms == 2) {
            parameters.put("NULLCONSTRAINT",createNullConstraint(tableName, columnName));
            sql = "ALTER TABLE [TABLENAME] DROP CONSTRAINT [NULLCONSTRAINT]";
            stmt =SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,parameters);
            try {
                stmt.executeUpdate();
            } catch(SQLException e){
            	// ignore exception
            } finally {
                stmt.close();
            }
		}

		if (dbms == 2 || dbms == 4) {
            // Only the default index name is tried, so an index created by addIndex under another
            // name is not dropped here.
            parameters.put("INDEXNAME",getDefaultIndexName(columnName));
			sql = "DROP INDEX [INDEXNAME] ON [TABLENAME]";
            stmt =SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,parameters);
			try {
                stmt.executeUpdate();
            } catch(SQLException e){
            	// ignore exception
            } finally {
                stmt.close();
            }
		}

		// Unlike the two steps above, a failure here propagates to the caller.
		sql = "ALTER TABLE [TABLENAME] DROP COLUMN [COLUMNNAME]";
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                sql,parameters);
        try {
			stmt.executeUpdate();
		} finally {
			stmt.close();
        }
	}

	/**
	 * Adds index to the given column of a structure table.
	 * 
	 * @param con JDBC connection
	 * @param tableName Name of the table to modify
	 * @param columnName Name of the column to index
	 * @param indexName Name of the index
	 * @throws SQLException
	 */
	public static void addIndex(Connection con, String tableName,
            String columnName, String indexName) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        
        if(dbms==10)
            throw new IllegalArgumentException("JChem does not support creating index for Composite Databases.");
           
        Map<String,String> parameters = Maps.newHashMap();
        parameters.put("TABLENAME",tableName);
        parameters.put("COLUMNNAME",columnName);
        parameters.put("INDEXNAME",indexName);
        
        String sql;
        PreparedStatement stmt;
        // The table and column names fill the placeholders; the index is not checked for existence
        // first.
        sql = "CREATE INDEX [INDEXNAME] ON [TABLENAME]([COLUMNNAME])";
        stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                sql,parameters);
        try {
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
    }
    
	/**
	 * Adds index with default name to the given column of a
	 * structure table. See {@link #getDefaultIndexName(String)
	 * getDefaultIndexName}.
	 * 
	 * @param con JDBC connection
	 * @param tableName Name of the table to modify
	 * @param columnName Name of the column to index
	 * @throws SQLException
	 */
	public static void addIndex(Connection con, String tableName,
			String columnName) throws SQLException {
		addIndex(con, tableName, columnName, getDefaultIndexName(columnName));
	}

	/**
	 * Returns the default name of the jchem index for the 
	 * given column.
	 * @param columnName Name of the column
	 * @return default index name
	 */
	public static String getDefaultIndexName(String columnName) {
		// For example, "CD_SMILES" gives "idx_cd_smiles".
		return INDEX_PREFIX + columnName.toLowerCase();
	}

	public static boolean isSqlContainsOrderBy(String sql) {
		final String sqlOrderByRegex = "(?s).*\\sORDER\\s+BY\\s.*";
		// The check is case-insensitive because the SQL is uppercased first. A null SQL gives
		// false. ORDER and BY must be separated by whitespace and have whitespace before and after
		// them.
		return (sql == null) ? false : sql.toUpperCase().matches(sqlOrderByRegex);
	}

	public static void propagateNonWrappedExceptions(Throwable e) throws MolFormatException, DatabaseSearchException, PersistenceException, IOException {
		// Rethrows e if it is a RuntimeException, an Error, or one of the four listed types;
		// otherwise returns normally, and the caller must wrap e itself.
		Throwables.propagateIfPossible(e, MolFormatException.class);
        Throwables.propagateIfPossible(e, DatabaseSearchException.class);
        Throwables.propagateIfPossible(e, PersistenceException.class);
        Throwables.propagateIfPossible(e, IOException.class);
	}
}
