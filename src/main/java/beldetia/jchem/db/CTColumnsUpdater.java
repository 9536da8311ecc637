/*
 * Writes precomputed values of a fixed list of columns into one row of a table, identified by its
 * cd_id. At construction, getCTFieldTypes reads the SQL type of each listed column from result-set
 * metadata; updateRow later uses those types to bind nulls. For each row, updateRow builds a fresh
 * statement through createUpdateStatement, binds the values in column order followed by the id,
 * and executes it. When regenMode is 1, the statement is an INSERT and the row is then flagged
 * through UpdateHandler.setPreCalculated; otherwise it is an UPDATE.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * Object used to update saved-during-load calculated columns
 */
public class CTColumnsUpdater {
	private String tableName;
	private String[] ctColumns;
	private int colCount;
	/**
	 * Stays 0 when the three-argument constructor is used, so createUpdateStatement takes the
	 * UPDATE branch; only the value 1 switches to INSERT.
	 */
	private int regenMode = 0;
	private ConnectionHandler connectionHandler;
	/**
	 * One java.sql.Types code per entry of ctColumns, in the same order; it stays null until
	 * getCTFieldTypes has run.
	 */
	private int fieldTypes[]=null;
	
	public CTColumnsUpdater(ConnectionHandler connectionHandler,
			String tableName, String ctColumns[],	
			int regenMode) throws SQLException {

		this.connectionHandler = connectionHandler;
		this.tableName = tableName;
		this.ctColumns = ctColumns;
		this.colCount=ctColumns.length;
		this.regenMode=regenMode;
		// Must run after colCount and ctColumns are set, because the metadata query is built from
		// them.
		getCTFieldTypes();
	}

	
	
	public CTColumnsUpdater(ConnectionHandler connectionHandler,
			String tableName, String ctColumns[]) throws SQLException {

		this.connectionHandler = connectionHandler;
		this.tableName = tableName;
		this.ctColumns = ctColumns;
		this.colCount=ctColumns.length;
		getCTFieldTypes();
	}

	/**
	 * values is read by position for indexes 0 to colCount-1, so it needs at least colCount
	 * entries in the order of ctColumns. With columns {a,b}, a is bound to parameter 1, b to 2 and
	 * id to 3.
	 */
	public synchronized void updateRow(int id, Object[] values) throws SQLException {
		PreparedStatement updaterStmt = createUpdateStatement();
	
		try{
			// values vertically
			for (int x=0; x<colCount; x++) {
				Object value = values[x];
				if (value == null){
					// setNull needs the column's SQL type, which is why the types are read from
					// metadata at construction.
					updaterStmt.setNull(x+1, fieldTypes[x]);
				}else{
					updaterStmt.setObject(x+1,value);
				}
			}
			// last column is the cd_id
			updaterStmt.setInt(colCount+1, id);
			updaterStmt.execute();
			
			if(regenMode==1){
				UpdateHandler.setPreCalculated(connectionHandler,tableName, id, true);				
			}
			
		} finally {
			updaterStmt.close();
		}

	}
	

	/**
	 * Reads the SQL types of the calculated columns from the table metadata.
	 */
	private void getCTFieldTypes() throws SQLException{
		//create the sql string
		StringBuffer sql = new StringBuffer();
        Map<String,String> parameters = Maps.newHashMap();
		sql.append("SELECT ");
		for (int x=0; x<colCount; x++) {
			if(x>0)
				sql.append(",");
			// Each column is written as a bracketed name and added to the parameters map under the
			// same key, and the table is added under TABLENAME; SqlInjectionSafe builds the
			// statement from the SQL text and this map.
			sql.append("["+ctColumns[x]+"]");
            parameters.put(ctColumns[x],ctColumns[x]);
		}
        parameters.put("TABLENAME",tableName);
		sql.append(" FROM [TABLENAME]");
		// Only the metadata of this result is read and no row is fetched, so the query gives the
		// column types whatever cd_id=0 matches.
		sql.append(" WHERE cd_id=0");
		
		PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                connectionHandler.getConnection(), sql.toString(), parameters);
		try {
			ResultSet rs = stmt.executeQuery();
		    try {
                ResultSetMetaData rmd = rs.getMetaData();
                fieldTypes = new int[colCount];
                for (int i=0; i<colCount; i++) {
                    fieldTypes[i] = rmd.getColumnType(i+1);
                }
            } finally { 
            	rs.close();
            }
		} finally {                  
			stmt.close();
		}
	}
	
	/**
	 * Creates the INSERT or UPDATE statement for the calculated columns, depending on the regeneration mode.
	 */
	private PreparedStatement createUpdateStatement() throws SQLException{
		try{
			String sql;
		    Map<String,String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);

            if(regenMode == 1) {
				    // if cd_id is a saved record, force insertion
					sql = "INSERT INTO [TABLENAME] (";
					String values = "";
					for (String ctCol : ctColumns) {
						sql += "["+ctCol+"],";
                        parameters.put(ctCol,ctCol);
						values += "?,";
					}
					// With columns {a,b}, this yields INSERT INTO [TABLENAME] ([a],[b],cd_id)
					// VALUES (?,?,?), which matches the bind order used in updateRow.
					sql += "cd_id) VALUES ("+values+"?)";
	
			}else{
					sql = "UPDATE [TABLENAME] SET ";
					for (int x=0; x<colCount; x++) {
						if(x>0)
							sql+=", ";
						sql+="["+ctColumns[x]+"]=?";
                        parameters.put(ctColumns[x],ctColumns[x]);
					}
	
				// With columns {a,b}, this yields UPDATE [TABLENAME] SET [a]=?, [b]=? where cd_id
				// = ?.
				sql+=" where cd_id = ?";
			}
	
            return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                    connectionHandler.getConnection(), sql, parameters);
		}catch(Throwable tbl){
			tbl.printStackTrace();
			// Any failure, including an SQLException, is printed and then rethrown unchecked
			// instead of as the declared SQLException.
			throw new RuntimeException(tbl);
		}
	}	
}
