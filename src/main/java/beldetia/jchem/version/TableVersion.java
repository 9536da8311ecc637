package beldetia.jchem.version;

/**
 * The version number a structure table's computed data carries, stored as a decimal string.
 */
public class TableVersion {

    private final int version;

    public TableVersion(int version) {
        this.version = version;
    }

    /**
     * @throws NumberFormatException when the text is not a decimal number
     */
    public TableVersion(String version) {
        this(Integer.parseInt(version.trim()));
    }

    public int toInt() {
        return version;
    }

    @Override
    public String toString() {
        return Integer.toString(version);
    }
}
