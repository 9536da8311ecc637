package beldetia.jchem.db.cache;

import java.sql.Connection;

/**
 * The connection and property table a cache registration works on.
 */
public class CacheRegistrationBase {

    protected final Connection connection;

    protected final String propertyTable;

    public CacheRegistrationBase(Connection connection, String propertyTable) {
        this.connection = connection;
        this.propertyTable = propertyTable;
    }
}
