package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;
import java.sql.SQLException;
import java.util.List;

public class RegenerationChecker {

    /**
     * The version the table's data of the given kind (2 the structure columns, 1 the chemical
     * terms columns, 3 the descriptor tables) carries when computed by this version.
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties props, int type) {
        return new TableVersion(VersionInfo.getJChemTableVersion());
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
