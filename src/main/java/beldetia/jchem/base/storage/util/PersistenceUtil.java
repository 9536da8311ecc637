package beldetia.jchem.base.storage.util;

public class PersistenceUtil {

    public static String getMdTableName(String structureTableName, String descriptorName) {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }
}
