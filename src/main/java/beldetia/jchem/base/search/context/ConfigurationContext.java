package beldetia.jchem.base.search.context;

import beldetia.util.ConnectionHandler;

/**
 * Where the filters of a search find the database: its connection handler and the structure
 * table searched.
 */
public class ConfigurationContext {

    private final ConnectionHandler connectionHandler;

    private final String tableName;

    public ConfigurationContext(ConnectionHandler connectionHandler, String tableName) {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    public String getTableName() {
        return tableName;
    }
}
