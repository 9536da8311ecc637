package beldetia.jchem.db;

import beldetia.jchem.db.sql.TableUtil;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * The descriptor tables every Markush table (type 3) has, which its cache screens with.
 */
public class MarkushTableInfo {

    /** In a fixed order: record retrieval refers to them by index. */
    private static final String[] DESCRIPTOR_NAMES = {"MFP"};

    private static final String TYPE = "CF";

    private static final String SETTINGS = "length=512;depth=6";

    public static String[] getMarkushDescriptorNames() {
        return DESCRIPTOR_NAMES.clone();
    }

    /**
     * Whether every Markush descriptor of the table is defined and has its table.
     */
    public static boolean checkMarkushDescriptorTables(ConnectionHandler conh, String tableName) throws SQLException {
        MDTableHandler handler = new MDTableHandler(conh, tableName);
        for (String name : DESCRIPTOR_NAMES) {
            if (!exists(conh, handler, tableName, name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes and fills the Markush descriptor tables the table lacks.
     */
    public static void upgradeMarkushDescriptorTables(ConnectionHandler conh, String tableName) throws SQLException {
        MDTableHandler handler = new MDTableHandler(conh, tableName);
        DatabaseProperties props = new DatabaseProperties(conh, false);
        for (String name : DESCRIPTOR_NAMES) {
            if (!exists(conh, handler, tableName, name)) {
                props.deleteMDProperties(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName), name);
                handler.createMDTable(name, TYPE, SETTINGS, "Markush screening fingerprint");
                handler.incRegenerateDescriptorTable(name);
            }
        }
    }

    private static boolean exists(ConnectionHandler conh, MDTableHandler handler, String tableName, String name)
            throws SQLException {
        return handler.getMDType(name) != null && TableUtil.isTableExists(conh.getConnection(),
                MDTableHandler.getMDTableName(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName), name));
    }
}
