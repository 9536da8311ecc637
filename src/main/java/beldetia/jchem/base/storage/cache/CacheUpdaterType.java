/*
 * Enum with a single constant whose methods all forward to the static helpers of
 * CacheUpdaterLogTable. Those helpers create, re-create, drop, check and modify the log table of a
 * structure table. The constant holds no state, so each method acts only on the arguments it
 * forwards.
 */
package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;
import java.sql.Connection;

/**
 * How the changes of a structure table reach the caches; stored by name in the property table.
 */
public enum CacheUpdaterType {
    /** Changes are logged in the table's log table (CacheUpdaterLogTable). */
    LOG_TABLE;

    /**
     * This is also what getTypeOnMaster returns for null.
     */
    public static CacheUpdaterType getDefaultType() {
        return LOG_TABLE;
    }

    /**
     * The type that serves the given one; null gives the default.
     */
    public static CacheUpdaterType getTypeOnMaster(CacheUpdaterType type) {
        // Any non-null type maps to itself; null maps to LOG_TABLE, the default.
        return type == null ? getDefaultType() : type;
    }

    /**
     * Takes a raw Connection, while re-creating and the checks take a ConnectionHandler; dropping
     * takes both.
     */
    public void createTableScript(Connection con, DatabaseOptions dbOptions, String tableName, int mySqlTableType)
            throws PersistenceException {
        CacheUpdaterLogTable.createTableScript(con, dbOptions, tableName, mySqlTableType);
    }

    public void reCreateTableScript(ConnectionHandler conh, DatabaseOptions dbOptions, String tableName,
            int mySqlTableType) throws PersistenceException {
        CacheUpdaterLogTable.reCreateTableScript(conh, dbOptions, tableName, mySqlTableType);
    }

    public void dropTableScript(ConnectionHandler conh, Connection con, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.dropTableScript(conh, con, tableName);
    }

    public boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        return CacheUpdaterLogTable.isCacheStructureInvalid(conh, tableName);
    }

    /**
     * Delegates to CacheUpdaterLogTable's column size check on the helper table.
     */
    public boolean isCacheColumnSizeInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, tableName);
    }

    public void modifyHelperTable(ConnectionHandler conh, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.modifyHelperTable(conh, tableName);
    }
}
