package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.TableVersion;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the structure tables whose computed data is older than this version computes it.
 * Regeneration types: 0 everything, 1 the chemical terms columns only, 2 all but the chemical
 * terms columns, 3 the descriptor tables.
 */
public class RegenerationChecker {

    /**
     * The version the table's data of the given kind (2 the structure columns, 1 the chemical
     * terms columns, 3 the descriptor tables) carries when computed by this version.
     */
    public static TableVersion deduceTableVersion(String tableName, DatabaseProperties props, int type) {
        return new TableVersion(VersionInfo.getJChemTableVersion());
    }

    /**
     * The tables that need the given type of regeneration, in a new list: type 0 those whose
     * structure and chemical terms data are both old, 2 those with only old structure data, 1
     * those with only old chemical terms data, 3 those with old descriptor data.
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh, int type, ProgressWriter pw)
            throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        List<String> tables = new ArrayList<String>();
        for (String table : props.getStructureTableNames()) {
            if (pw != null && pw.isCanceled()) {
                break;
            }
            boolean structuresOld = isOld(props, table, "version", 2);
            boolean chemTermsOld = props.getChemTermColumns(table).length > 0 && isOld(props, table, "ctVersion", 1);
            boolean descriptorsOld = props.getMolecularDescriptors(table).length > 0
                    && isOld(props, table, "mdVersion", 3);
            if ((type == 0 && structuresOld && chemTermsOld) || (type == 2 && structuresOld && !chemTermsOld)
                    || (type == 1 && chemTermsOld && !structuresOld) || (type == 3 && descriptorsOld)) {
                tables.add(table);
            }
        }
        return tables;
    }

    private static boolean isOld(DatabaseProperties props, String table, String property, int type)
            throws SQLException {
        String stored = props.getTableProperty(table, property);
        int current = deduceTableVersion(table, props, type).toInt();
        try {
            return stored == null || new TableVersion(stored).toInt() < current;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The columns the given type of regeneration writes: the computed structure columns (types 0
     * and 2) and the chemical terms columns (types 0 and 1).
     */
    public static List<String> getColumnsToRegenerate(ConnectionHandler conh, String tableName, int type)
            throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        List<String> columns = new ArrayList<String>();
        if (type == 0 || type == 2) {
            columns.addAll(UpdateHandler.structureColumnNames(props.getTableType(tableName),
                    props.getTableIntProperty(tableName, "fingerprint.numberOfBits") / 32));
        }
        if (type == 0 || type == 1) {
            columns.addAll(Arrays.asList(props.getChemTermColumns(tableName)));
        }
        return columns;
    }
}
