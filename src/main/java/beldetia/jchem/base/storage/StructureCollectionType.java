package beldetia.jchem.base.storage;

/**
 * The kinds of structure table, by the table type number stored in the property table.
 */
public enum StructureCollectionType {
    REACTIONS(1),
    MOLECULES(2),
    MARKUSH_LIBRARIES(3),
    QUERY_STRUCTURES(4);

    private final int tableType;

    StructureCollectionType(int tableType) {
        this.tableType = tableType;
    }

    public int getTableType() {
        return tableType;
    }

    public static StructureCollectionType getDefault() {
        return MOLECULES;
    }

    public boolean isReaction() {
        return this == REACTIONS;
    }
}
