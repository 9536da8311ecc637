/*
 * Extends the general cache so that each row's screen descriptor is the md_data for that cd_id
 * from each descriptor table, appended in array order. Every load queries each descriptor table
 * once per row.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The cache of a Markush table: a general cache whose rows also hold their screen descriptor, the
 * data of the table's Markush descriptor tables joined in their order.
 */
public class MarkushCache extends GeneralCache {

    private final ConnectionHandler conh;

    private final String[] descriptorTables;

    public MarkushCache(ConnectionHandler conh, TargetCollectionMetaData metaData, int fpColumnCount,
            CachePool cachePool, String[] descriptorTables, Boolean pinned, String indexedTableName,
            String indexedColumnName, boolean registrationNeeded) throws PersistenceException {
        super(conh, metaData, fpColumnCount, cachePool, pinned, indexedTableName, indexedColumnName,
                registrationNeeded);
        this.conh = conh;
        this.descriptorTables = descriptorTables;
        // The superclass constructor already loaded every row while descriptorTables was still
        // null, so each row got a null screen descriptor; reload fetches them all again with the
        // descriptor data.
        reload();
    }

    @Override
    protected byte[] getScreenDescriptor(int id) throws PersistenceException {
        if (descriptorTables == null) {
            return null;
        }
        // A table with no row for the id adds nothing, so when tables are given the result can be
        // an empty array but never null.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            for (String table : descriptorTables) {
                // A new statement is prepared for each table and id, and it is closed right after
                // its single query.
                PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                        conh.getConnection(), "SELECT md_data FROM [TABLENAME] WHERE cd_id = ?", table);
                try {
                    stmt.setInt(1, id);
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        data.writeBytes(DatabaseTools.readBytes(rs, 1));
                    }
                    rs.close();
                } finally {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return data.toByteArray();
    }
}
