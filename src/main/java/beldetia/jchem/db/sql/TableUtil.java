package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table look-ups through the database metadata.
 */
public class TableUtil {

    /**
     * Whether the table exists; a "schema.table" name is looked up in that schema. The name is
     * tried as given and in the case the database stores unquoted identifiers in.
     */
    public static boolean isTableExists(Connection con, String tableName) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String schema = null;
        String table = tableName.trim();
        int dot = table.indexOf('.');
        if (dot >= 0) {
            schema = table.substring(0, dot);
            table = table.substring(dot + 1);
        }
        return exists(md, schema, table)
                || (md.storesUpperCaseIdentifiers()
                        && exists(md, upper(schema), table.toUpperCase()))
                || (md.storesLowerCaseIdentifiers()
                        && exists(md, lower(schema), table.toLowerCase()));
    }

    private static boolean exists(DatabaseMetaData md, String schema, String table) throws SQLException {
        ResultSet rs = md.getTables(null, schema, table, null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    private static String upper(String s) {
        return s == null ? null : s.toUpperCase();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }
}
