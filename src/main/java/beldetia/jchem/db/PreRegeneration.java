/*
 * Keeps pre-calculated values for a JChem table in a side table named with the "_PR" suffix, and
 * later copies them back into the rows marked as pre-calculated. createTempTable builds an empty
 * copy holding cd_id and the columns chosen for regeneration, makes cd_id its primary key, and
 * records version, not-ready status and a CRC32 validity hash in the table properties.
 * preRegeneratedDataExist checks those properties and the side table, and applyRegeneratedData
 * runs an update whose form depends on the database type. removeTempTable drops the side table and
 * deletes the three properties.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

public class PreRegeneration {

	private final ConnectionHandler conh;
	/**
	 * Read once in the constructor; its dbmsType picks the SQL form, and every table property read
	 * or write goes through it.
	 */
	private final DatabaseProperties dbProps;

	public static final String PROP_PREREGEN_VERSION = "preregen.version";
	public static final String PROP_PREREGEN_VALIDITY = "preregen.validity";
	public static final String PROP_PREREGEN_STATUS = "preregen.status";
	public static final String VALUE_STATUS_READY = "1";
	public static final String VALUE_STATUS_NOT_READY = "0";

	/**
	 * Changes to these keys leave the validity hash unchanged, so writing status or validity after
	 * createTempTable does not make the stored hash stale.
	 */
	public static final String[] EXCLUDED_TABLE_PROPS_FOR_INVALIDATION = new String[]{PROP_PREREGEN_VALIDITY, PROP_PREREGEN_STATUS, "absolutestereo"};
	/**
	 * [TABLENAME] is filled with the temp table name passed alongside this SQL.
	 */
	private static final String ADD_PRIMARY_KEY_SQL = "ALTER TABLE [TABLENAME] ADD PRIMARY KEY (cd_id)";
	
	public PreRegeneration(ConnectionHandler conh) throws SQLException {
		this.conh = conh;
		this.dbProps = new DatabaseProperties(conh, false);
	}
	
	/**
	 * Only these four type codes pass; createTempTable, removeTempTable, applyRegeneratedData and
	 * getPreRegenerationType all call checkDB first.
	 */
	private static boolean isSupportedDBType(int dbmsType) {
		return dbmsType == 1 || 
			dbmsType == 3 || 
			dbmsType == 2 ||
			dbmsType == 7;
	}
	
	public static boolean isSupportedDB(ConnectionHandler conh) throws SQLException {
		// Builds its own DatabaseProperties, so it can be asked before any PreRegeneration exists.
		return isSupportedDBType(new DatabaseProperties(conh, false).dbmsType);
	}
	
	private void checkDB() throws SQLException {
		if (!isSupportedDBType(dbProps.dbmsType)) {
			throw new SQLException("Operation is not supported for this database");
		}
	}

	/**
	 * Keys are lowered before the exclusion test, so "PREREGEN.STATUS" is skipped as well. Each
	 * kept entry adds "key*value*" to the input, in key order, and the CRC32 value comes back as a decimal
	 * string.
	 */
	private String createHashFromTableProperties(Map<String, String> tableProperties) {
		String hashInput = "";
		// The TreeSet sorts the keys, so the hash does not depend on map order; for {b=2, a=1,
		// preregen.status=0} the input is "a*1*b*2*".
		for (String key : new TreeSet<String>(tableProperties.keySet())) {
			if (!Arrays.asList(EXCLUDED_TABLE_PROPS_FOR_INVALIDATION).contains(key.toLowerCase())) {
				hashInput += key + "*" + tableProperties.get(key) + "*";
			}
		}
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(ByteArrayConverterUtil.convertToByteArray(hashInput));
		return Long.toString(crc.getValue());
	}
	
	public void createTempTable(String jchemTableName, int regenerationType) throws SQLException {
		checkDB();
		String tempTableName = getTempTableName(jchemTableName);
		// The regenerationType decides which columns are returned; an empty list gives a temp
		// table holding only cd_id.
		List<String> regenColumns = RegenerationChecker.getColumnsToRegenerate(this.conh, jchemTableName, regenerationType);
		StringBuffer columns = new StringBuffer("cd_id");
		Map<String, String> parameters = Maps.newHashMap();
		if (!regenColumns.isEmpty()) {
			for (String column : regenColumns) {
				columns.append(",").append("[" + column + "]");
				// Each column name maps to itself, so the bracketed placeholder is replaced by the
				// same name; columns x and y give "cd_id,[x],[y]".
				parameters.put(column, column);
			}
		}
		parameters.put("TEMPTABLENAME", tempTableName);
		parameters.put("JCHEMTABLENAME", jchemTableName);
		String sql;
		// Type 2 uses the SELECT ... INTO form and the other types use CREATE TABLE ... AS; in
		// both, WHERE 1=2 copies the column structure but no rows.
		if (dbProps.dbmsType == 2) {
			sql = "SELECT " + columns.toString() + " INTO [TEMPTABLENAME] FROM [JCHEMTABLENAME] WHERE 1=2";
		} else {
			sql = "CREATE TABLE [TEMPTABLENAME] AS SELECT " + columns.toString() + " FROM [JCHEMTABLENAME] WHERE 1=2";
		}
		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql, parameters);
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
		// cd_id becomes the temp table's key, the same column applyRegeneratedData joins on.
		sql = ADD_PRIMARY_KEY_SQL;
		stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), ADD_PRIMARY_KEY_SQL, tempTableName);
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
		// Version and status are written before the properties are read back, so the hash covers
		// the version; validity is written last and is itself excluded, so isValid matches until
		// some other property changes.
		dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_VERSION, new TableVersion(VersionInfo.getJChemTableVersion()).toString());
		dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_STATUS, VALUE_STATUS_NOT_READY);
		Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
		dbProps.setTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY, createHashFromTableProperties(tableProperties));
	}	

	/**
	 * Remove the temporary table (ie. pre-calculated data). (created by pre-regeneration, it precalculates
	 * data and store them during regeneration)
	 * It will remove the properties as well.
	 * @throws SQLException 
	 */
	public void removeTempTable(String jchemTableName)
			throws SQLException {
		checkDB();
		try {
			DBUtil.dropTable(this.conh.getConnection(), getTempTableName(jchemTableName));
		} finally {
			dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY);
			dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_STATUS);
			dbProps.deleteTableProperty(jchemTableName, PROP_PREREGEN_VERSION);
		}
	}	
 
	private List<String> getRegeneratedColumns(String tempTableName) throws SQLException {
		List<String> regenColumns = new ArrayList<String>();
		// WHERE 1=2 returns no rows; only the metadata is used to list the temp table's columns,
		// lowercased.
		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.conh.getConnection(), "SELECT * FROM [TABLENAME] WHERE 1=2", tempTableName);
		try {
			ResultSet rs = stmt.executeQuery();
			try {
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					String columnName = rsmd.getColumnName(i).toLowerCase();
					// cd_id is the key column, not a regenerated one
					if (!columnName.equals("cd_id")) {
						regenColumns.add(columnName);
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return regenColumns;
	}
	
	/**
	 * Apply the pre-calculated data from temp table during (re)regeneration.
	 * It could update the table with pre-calculated data.
	 * Works only for few types of db.
	 * @throws SQLException 
	 */
	public void applyRegeneratedData(String jchemTableName) throws SQLException {
		checkDB();
		String tempTableName = getTempTableName(jchemTableName);
		List<String> regenColumns = getRegeneratedColumns(tempTableName);
		// When the temp table holds only cd_id, no statement is run.
		if (!regenColumns.isEmpty()) {
			Map<String, String> parameters = Maps.newHashMap();
			parameters.put("TEMPTABLENAME", tempTableName);
			parameters.put("JCHEMTABLENAME", jchemTableName);
			StringBuffer sql = new StringBuffer();
			boolean first = true;
			// Every branch matches rows on cd_id, updates only JChem rows with
			// cd_pre_calculated=1, and sets each column from the temp table. For type 3 with
			// columns a and b the SQL is "UPDATE [JCHEMTABLENAME] AS t, [TEMPTABLENAME] AS s SET
			// t.[a]=s.[a],t.[b]=s.[b] WHERE t.cd_id=s.cd_id AND t.cd_pre_calculated=1".
			if (dbProps.dbmsType == 3) {
				sql.append("UPDATE [JCHEMTABLENAME] AS t, [TEMPTABLENAME] AS s SET ");
				for (String column : regenColumns) {
					parameters.put(column, column);
					if (!first) {
						sql.append(",");
					} else {
						first = false;
					}
					sql.append("t.[").append(column).append("]=s.[").append(column).append("]");
				}
				sql.append(" WHERE t.").append("cd_id").append("=s.").append("cd_id")
					.append(" AND t.").append("cd_pre_calculated").append("=1");
			} else if (dbProps.dbmsType == 1) {
				sql.append("MERGE INTO [JCHEMTABLENAME]").append(" t USING ").append("[TEMPTABLENAME]").append(" s ON (s.").append("cd_id").append("=t.").append("cd_id").append(" AND t.").append("cd_pre_calculated").append("=1").append(") WHEN MATCHED THEN UPDATE SET ");
				for (String column : regenColumns) {
					parameters.put(column, column);
					if (!first) {
						sql.append(",");
					} else {
						first = false;
					}
					sql.append("t.[").append(column).append("]=s.").append("[").append(column).append("]");
				}
			} else if (dbProps.dbmsType == 2) {
				sql.append("UPDATE t SET ");
				for (String column : regenColumns) {
					parameters.put(column, column);
					if (!first) {
						sql.append(",");
					} else {
						first = false;
					}
					sql.append("t.[").append(column).append("]=s.[").append(column).append("]");
				}
				sql.append(" FROM [TEMPTABLENAME] s JOIN [JCHEMTABLENAME] t ON t.").append("cd_id").append("=s.").append("cd_id")
				.append(" AND t.").append("cd_pre_calculated").append("=1");
			} else if (dbProps.dbmsType == 7) {
				sql.append("UPDATE [JCHEMTABLENAME] AS t SET ");
				for (String column : regenColumns) {
					parameters.put(column, column);
					if (!first) {
						sql.append(",");
					} else {
						first = false;
					}
					// For type 7 the target columns are written without the t. prefix.
					sql.append("[").append(column).append("]=s.[").append(column).append("]");
				}
				sql.append(" FROM [TEMPTABLENAME] AS s WHERE t.").append("cd_id").append("=s.").append("cd_id")
					.append(" AND t.").append("cd_pre_calculated").append("=1");
			}
			PreparedStatement stmt= SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.conh.getConnection(), sql.toString(), parameters);
			try {
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		}
	}

	public static String getTempTableName(String jchemTableName) {
		// For "compounds" this gives "compounds_PR".
		return jchemTableName + "_PR";
	}
	
	public boolean isValid(String jchemTableName) throws SQLException {
		// A missing validity property gives false; otherwise the hash is recomputed from the
		// current properties, so changing a property outside the excluded keys after
		// createTempTable makes this false.
		String validity = dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_VALIDITY);
		Map<String, String> tableProperties = dbProps.getTableProperties(jchemTableName);
		return validity != null && validity.equals(createHashFromTableProperties(tableProperties));
	}

	public String getStatus(String jchemTableName) throws SQLException {
		return dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_STATUS);
	}

	public String getVersion(String jchemTableName) throws SQLException {
		return dbProps.getTableProperty(jchemTableName, PROP_PREREGEN_VERSION);
	}

	/**
	 * Sorts the temp table's columns into names that start with "cd_" and all others. It returns 0
	 * when both kinds are present, 1 when only others are present, 2 when only "cd_" names are
	 * present, and -1 when there are no columns besides cd_id.
	 */
	public int getPreRegenerationType(String jchemTableName) throws SQLException {
		checkDB();
		String tempTableName = getTempTableName(jchemTableName);
		List<String> regenColumns = getRegeneratedColumns(tempTableName);
		if (regenColumns.isEmpty()) {
			return -1;
		}
		boolean ctColumnFound = false;
		boolean cdColumnFound = false;
		for (String column : regenColumns) {
			if (column.startsWith("cd_")) {
				cdColumnFound = true;
			} else {
				ctColumnFound = true;
			}
			// Once both kinds have been seen, the rest of the columns cannot change the result.
			if (cdColumnFound && ctColumnFound) {
				break;
			}
		}
		if (ctColumnFound) {
			if (cdColumnFound) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (cdColumnFound) {
				return 2;
			} else {
				return -1;
			}
		}
	}

	public DatabaseProperties getDbProperties() {
		return dbProps;
	}

	public boolean preRegeneratedDataExist(String jchemTableName) throws SQLException {
		// Checks run in order: a version exists, the hash is valid, the status equals "1", the
		// temp table can be queried, and the stored version equals the current table version as a
		// decimal string. The first failure returns false, with a message on standard output for
		// every check except the first.
		String preRegenVersion = getVersion(jchemTableName);
		if (preRegenVersion == null) {
			return false;
		}
		if (!isValid(jchemTableName)) {
			System.out.println("Precalculated data are invalid: " + jchemTableName);
			return false;
		}
		String status = getStatus(jchemTableName);
		if (status == null || !status.equals(VALUE_STATUS_READY)) {
			System.out.println("Precalculation has not finished: " + jchemTableName);
			return false;
		}
		// The empty query only probes whether the table exists; any SQLException from it counts as
		// missing.
		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(this.conh.getConnection(), "SELECT * FROM [TABLENAME] WHERE 1=2", getTempTableName(jchemTableName));
		try {
			stmt.execute();
		} catch (SQLException e) {
			System.out.println("Temporary table of precalculated data does not exist: " + jchemTableName);
			return false;
		} finally {
			stmt.close();
		}
		if (!preRegenVersion.equals(Integer.toString(VersionInfo.getJChemTableVersion()))) {
			System.out.println("Precalculated data have been generated with another version of JChem: " + jchemTableName);
			return false;
		}
		return true;
	}

}
