package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;
import java.sql.SQLException;

public class MarkushTableInfo {

    public static String[] getMarkushDescriptorNames() {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }

    public static boolean checkMarkushDescriptorTables(ConnectionHandler conh, String tableName) throws SQLException {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }

    public static void upgradeMarkushDescriptorTables(ConnectionHandler conh, String tableName) throws SQLException {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }
}
