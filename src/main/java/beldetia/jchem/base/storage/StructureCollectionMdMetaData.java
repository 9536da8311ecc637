/*
 * Binds a property table reader to one table and one descriptor name. It reads that descriptor's
 * settings property again on every call, keeping nothing between calls in this class.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;

import java.sql.SQLException;

/**
 * The stored settings of one molecular descriptor of a structure table.
 */
public class StructureCollectionMdMetaData {

    private final DatabaseProperties props;
    private final String tableName;
    private final String descriptorName;

    public StructureCollectionMdMetaData(DatabaseProperties props, String tableName, String descriptorName) {
        this.props = props;
        this.tableName = tableName;
        this.descriptorName = descriptorName;
    }

    public String getMDSettings() throws PersistenceException {
        try {
            return props.getMDTableProperty(tableName, descriptorName, MDTableHandler.MD_PROPERTY_SETTINGS);
        } catch (SQLException e) {
            // SQL failures reach callers as the storage layer's PersistenceException.
            throw new PersistenceException(e);
        }
    }
}
