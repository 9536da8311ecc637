package beldetia.jchem.db;

/**
 * Names of the properties that hold the expressions of chemical terms columns.
 */
public class CTColumnPropUtil {

    /**
     * "table.T.chemTermColumn." (or "idxtable.T.chemTermColumn." for an index table).
     */
    public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
        return (indexTable ? "idxtable." : "table.") + tableName + ".chemTermColumn.";
    }

    public static String getChemTermColumnPropName(String tableName, boolean indexTable, String columnName) {
        return getChemTermColumnPropNamePfx(tableName, indexTable) + columnName;
    }
}
