/*
 * Holds four index-table settings on top of those kept by StructureTableOptions: duplicate
 * exclusion, halting on bad format, an index subtype and an error table name. No code in the class
 * assigns these private fields, so the getters return false, false, 0 and null.
 */
package beldetia.jchem.db;

/**
 * The settings of a structure index table, whose properties are stored under "idxtable.".
 */
public class StructureTableOptionsCartridge extends StructureTableOptions {

    private boolean duplicateExclusive;
    private boolean haltOnBadFormat;
    private int idxSubType;
    private String errorTableName;

    public StructureTableOptionsCartridge(String name, int tableType) {
        super(name, tableType);
    }

    public boolean isDuplicateExclusive() {
        return duplicateExclusive;
    }

    public boolean getHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public String getErrorTableName() {
        return errorTableName;
    }
}
