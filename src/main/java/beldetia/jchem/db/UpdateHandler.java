package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import java.sql.SQLException;
import java.util.Map;

public class UpdateHandler {

    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean onlyNotRegenerated, String standardizerConfig,
            int[] fingerprintParams, Map<String, String> chemTermColsConfig, ProgressWriter pw) throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean onlyNotRegenerated, String standardizerConfig,
            int[] fingerprintParams, Map<String, String> chemTermColsConfig, ProgressWriter pw, int regenMode)
            throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName, boolean onlyNotRegenerated, String standardizerConfig,
            int[] fingerprintParams, ProgressWriter pw) throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName, boolean onlyNotRegenerated, String standardizerConfig,
            int[] fingerprintParams, ProgressWriter pw, int regenMode) throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw) throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw, int regenMode) throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static boolean recalculateMDTables(ConnectionHandler conh, String tableName, ProgressWriter pw)
            throws Exception {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static void setPreCalculated(ConnectionHandler conh, String tableName, int cdId, boolean value)
            throws SQLException {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }

    public static Object checkChemTermColValue(Object value) {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }
}
