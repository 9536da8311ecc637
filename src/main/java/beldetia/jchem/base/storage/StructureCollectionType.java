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

    /**
     * @throws IllegalArgumentException for a number no type has
     */
    public static StructureCollectionType forTableType(int tableType) {
        for (StructureCollectionType type : values()) {
            if (type.tableType == tableType) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown table type " + tableType);
    }

    public static StructureCollectionType getDefault() {
        return MOLECULES;
    }

    public boolean isReaction() {
        return this == REACTIONS;
    }
}
