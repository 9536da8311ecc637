package beldetia.jchem.base.storage.util;

/**
 * Names of the tables that belong to a structure table.
 */
public class PersistenceUtil {

    /**
     * The table holding a descriptor of a structure table: "T_descriptor" (with T's schema).
     */
    public static String getMdTableName(String structureTableName, String descriptorName) {
        return structureTableName + "_" + descriptorName;
    }
}
