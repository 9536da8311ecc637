package beldetia.jchem.base.persist.impl.sql;

import java.sql.Types;

/**
 * Storage clauses of Oracle LOB columns, appended to a CREATE TABLE statement.
 */
public enum OracleColumnSettings {
    INSTANCE;

    /**
     * " LOB (column) STORE AS (...)" for a BLOB or CLOB column: kept in the row while small,
     * cached, with room for in-place updates; nothing for other types.
     */
    public String getColumnStorageExtension(int sqlType, String column) {
        if (sqlType != Types.BLOB && sqlType != Types.CLOB) {
            return "";
        }
        return " LOB (" + column + ") STORE AS (ENABLE STORAGE IN ROW CHUNK 8192 PCTVERSION 10 CACHE)";
    }
}
