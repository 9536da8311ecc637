package beldetia.jchem.base.storage;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the objects that describe a structure collection stored in the database.
 */
public class PersistenceObjectFactory {

    /**
     * The physical name of a table. On PostgreSQL an unqualified name gets the schema the
     * connection works in; elsewhere, and for a name that already holds a schema, the name stays.
     * The table need not exist yet.
     */
    public static CollectionPhysicalConfiguration createCollectionPhysicalConfiguration(Connection con,
            String tableName) throws PersistenceException {
        try {
            String name = tableName.trim();
            int dot = name.indexOf('.');
            if (DatabaseOptions.getDBMSType(con) != 7) {
                return new CollectionPhysicalConfiguration(name, null);
            }
            if (dot >= 0) {
                return new CollectionPhysicalConfiguration(name, name.substring(0, dot));
            }
            String schema = con.getSchema();
            return new CollectionPhysicalConfiguration(schema + "." + name, schema);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public static StructureCollectionMetaData createStructureCollectionMetaData(ConnectionHandler conh,
            boolean indexTable, String tableName) throws PersistenceException {
        try {
            return new StructureCollectionMetaData(new DatabaseProperties(conh, indexTable), tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public static StructureCollectionMetaData createStructureCollectionMetaData(DatabaseProperties props,
            String tableName) throws PersistenceException {
        return new StructureCollectionMetaData(props, tableName);
    }

    /**
     * The schema-resolved name of a table.
     */
    public static class CollectionPhysicalConfiguration {

        private final String nameWithSchema;

        private final String pgSchemaName;

        CollectionPhysicalConfiguration(String nameWithSchema, String pgSchemaName) {
            this.nameWithSchema = nameWithSchema;
            this.pgSchemaName = pgSchemaName;
        }

        public String getNameWithSchema() {
            return nameWithSchema;
        }

        /**
         * The table's PostgreSQL schema; null on other databases.
         */
        public String getPgSchemaName() {
            return pgSchemaName;
        }
    }
}
