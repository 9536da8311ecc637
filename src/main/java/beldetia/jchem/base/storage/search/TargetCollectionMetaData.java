/*
 * Reads per-table search settings from DatabaseProperties, using the schema-qualified table name
 * as the key. The constructor computes that name once. Most getters wrap SQLException in
 * PersistenceException, so search code handles one checked type. getNumberOfStructuralFPColumns
 * instead throws the unchecked IllegalStateException, and the three fingerprint getters let
 * SQLException through.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;

/**
 * What a search needs to know of a structure table from the property table.
 */
public class TargetCollectionMetaData extends StructureCollectionMetaData {

    private final DatabaseProperties props;

    /**
     * The schema-qualified name used as the key for every per-table property lookup in this class.
     */
    private final String qualifiedName;

    public TargetCollectionMetaData(DatabaseProperties props, String tableName) throws SQLException {
        super(props, props.getTableNameWithSchema(tableName));
        this.props = props;
        this.qualifiedName = props.getTableNameWithSchema(tableName);
    }

    public StructureCollectionType getCollectionType() throws PersistenceException {
        try {
            // IllegalArgumentException is caught together with SQLException, so callers see only
            // PersistenceException.
            return StructureCollectionType.forTableType(props.getTableType(qualifiedName));
        } catch (SQLException | IllegalArgumentException e) {
            throw new PersistenceException(e);
        }
    }

    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) {
        return new StructureCollectionMdMetaData(props, qualifiedName, descriptorName);
    }

    /** The fingerprint's length in bits; Integer.MIN_VALUE when the table has none stored. */
    public int getNumberOfBits() throws SQLException {
        String bits = props.getTableProperty(qualifiedName, "fingerprint.numberOfBits");
        // The stored text is trimmed before parsing, so surrounding whitespace in the property is
        // accepted.
        return bits == null ? Integer.MIN_VALUE : Integer.parseInt(bits.trim());
    }

    public int getNumberOfOnes() throws SQLException {
        return props.getTableIntProperty(qualifiedName, "fingerprint.numberOfOnes");
    }

    public int getNumberOfEdges() throws SQLException {
        return props.getTableIntProperty(qualifiedName, "fingerprint.numberOfEdges");
    }

    public int getNumberOfChemicalHashedFPColumns() throws PersistenceException {
        try {
            // Rounds up to whole 32-bit columns: 512 bits give 16, 500 give 16, and 33 give 2.
            return (getNumberOfBits() + 31) / 32;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** The structural key columns after the fingerprint columns; 0 when none are stored. */
    public int getNumberOfStructuralFPColumns() {
        try {
            String count = props.getTableProperty(qualifiedName, "fingerprint.numberOfStrucFPCols");
            // The stored text is trimmed before parsing, as in getNumberOfBits.
            return count == null ? 0 : Integer.parseInt(count.trim());
        } catch (SQLException e) {
            // Wrapped in an unchecked exception, unlike the other getters, so callers declare
            // neither SQLException nor PersistenceException.
            throw new IllegalStateException(e);
        }
    }

    public String getQualifiedCollectionName() {
        return qualifiedName;
    }

    /** The identifier of the property table the table belongs to. */
    public String getRepositoryMetaDataUUID() throws PersistenceException {
        try {
            return props.getProperty("propertytable.identifier");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
