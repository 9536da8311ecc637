package beldetia.jchem.base.storage;

import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The settings of a structure table stored in the property table: its standardizer
 * configuration and its validity timestamp, which changes whenever the table's computed data
 * does, so that caches of the table know they are stale.
 */
public class StructureCollectionMetaData {

    private static final String VALIDITY_TIMESTAMP = "validityTimestamp";

    private final DatabaseProperties props;

    private final String tableName;

    public StructureCollectionMetaData(DatabaseProperties props, String tableName) {
        this.props = props;
        this.tableName = tableName;
    }

    /**
     * The stored configuration, or null when the table has none.
     */
    public String getStandardizerConfig() throws PersistenceException {
        try {
            return props.getTableProperty(tableName, "standardizerConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public String getValidityTimestamp() throws PersistenceException {
        try {
            return props.getTableProperty(tableName, VALIDITY_TIMESTAMP);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Stores the current time, always a value other than the one stored before.
     */
    public void updateValidityTimestamp() throws PersistenceException {
        String old = getValidityTimestamp();
        long now = System.currentTimeMillis();
        String value = new Timestamp(now).toString();
        while (value.equals(old)) {
            value = new Timestamp(++now).toString();
        }
        try {
            props.setTableProperty(tableName, VALIDITY_TIMESTAMP, value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
