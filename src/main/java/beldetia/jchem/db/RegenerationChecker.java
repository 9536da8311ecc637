package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;
import java.sql.SQLException;
import java.util.List;

public class RegenerationChecker {

    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties props, int type)
            throws SQLException {
        throw new UnsupportedOperationException("not yet: the structure tables issue");
    }

    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int type, ProgressWriter pw)
            throws SQLException {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static List<String> getColumnsToRegenerate(ConnectionHandler conh, String tableName, int type)
            throws SQLException {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }
}
