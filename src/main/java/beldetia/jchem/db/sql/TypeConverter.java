/*
 * Maps java.sql.Types codes to the type names one database uses. The constructor fills the map
 * once, based on DatabaseOptions.getDBMSType: fixed tables for types 9, 7, 3 and 1, otherwise the
 * driver's getTypeInfo rows. getLocalTypeByCode reads the map and falls back to the standard
 * JDBCType name.
 */
package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseOptions;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the type name a database spells for a java.sql.Types code, the same name that
 * ResultSetMetaData.getColumnTypeName reports for a column of that type.
 */
public class TypeConverter {

    /**
     * Holds only the codes whose local spelling is set here or listed by the driver; all other
     * codes fall through to the standard name.
     */
    private final Map<Integer, String> localTypes = new HashMap<Integer, String>();

    public TypeConverter(Connection con) throws SQLException {
        // Only the values 9, 7, 3 and 1 select a fixed table.
        int dbmsType = DatabaseOptions.getDBMSType(con);
        if (dbmsType == 9) {
            put(Types.BIT, "SMALLINT");
            put(Types.BOOLEAN, "BOOLEAN");
            put(Types.DOUBLE, "DOUBLE");
            // FLOAT and DOUBLE share one name, so Types.FLOAT gives "DOUBLE" here, not "FLOAT".
            put(Types.FLOAT, "DOUBLE");
            put(Types.LONGVARBINARY, "BLOB");
            put(Types.VARBINARY, "VARCHAR FOR BIT DATA");
            put(Types.LONGVARCHAR, "LONG VARCHAR");
        } else if (dbmsType == 7) {
            put(Types.INTEGER, "int4");
            put(Types.SMALLINT, "int2");
            put(Types.BIT, "int2");
            put(Types.BIGINT, "int8");
            put(Types.DOUBLE, "float8");
            put(Types.FLOAT, "float8");
            put(Types.REAL, "float4");
            put(Types.VARCHAR, "varchar");
            put(Types.CHAR, "bpchar");
            put(Types.TIMESTAMP, "timestamp");
            put(Types.DATE, "date");
            put(Types.LONGVARBINARY, "bytea");
            put(Types.VARBINARY, "bytea");
            put(Types.BLOB, "bytea");
            put(Types.LONGVARCHAR, "text");
            put(Types.CLOB, "text");
            put(Types.BOOLEAN, "bool");
        } else if (dbmsType == 3) {
            put(Types.BIT, "TINYINT");
            put(Types.LONGVARBINARY, "LONGBLOB");
            put(Types.BLOB, "LONGBLOB");
            put(Types.LONGVARCHAR, "LONGTEXT");
            put(Types.CLOB, "LONGTEXT");
            put(Types.TIMESTAMP, "DATETIME");
        } else if (dbmsType == 1) {
            put(Types.INTEGER, "NUMBER");
            put(Types.BIT, "NUMBER");
            put(Types.DOUBLE, "FLOAT");
            put(Types.VARCHAR, "VARCHAR2");
            put(Types.LONGVARBINARY, "BLOB");
            put(Types.LONGVARCHAR, "CLOB");
        } else {
            // Other databases: the type their driver lists first for the code.
            ResultSet rs = con.getMetaData().getTypeInfo();
            try {
                while (rs.next()) {
                    int code = rs.getInt("DATA_TYPE");
                    // A driver may list several rows with one code; this guard keeps later rows
                    // from overwriting the first.
                    if (!localTypes.containsKey(code)) {
                        put(code, rs.getString("TYPE_NAME"));
                    }
                }
            } finally {
                // Closed in finally, so a failed read still releases the result set.
                rs.close();
            }
        }
    }

    private void put(int code, String name) {
        localTypes.put(code, name);
    }

    /**
     * The local spelling of the type, or its standard SQL name where the database has no other.
     */
    public String getLocalTypeByCode(int code) {
        String name = localTypes.get(code);
        if (name != null) {
            return name;
        }
        // For example, Types.VARCHAR with DBMS type 3 has no entry and gives "VARCHAR";
        // JDBCType.valueOf throws IllegalArgumentException for a code JDBCType does not define.
        return JDBCType.valueOf(code).getName();
    }
}
