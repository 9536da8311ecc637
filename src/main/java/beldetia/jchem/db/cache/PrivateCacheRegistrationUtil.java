package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class PrivateCacheRegistrationUtil {

    public PrivateCacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        throw new UnsupportedOperationException("not yet: the caches issue");
    }

    public void registerCache() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void registerPermanentCache(String cacheID) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName,
            String timestamp, boolean updateTimestamp) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void unRegisterCache() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void unRegisterCache(String cacheID) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void unRegisterCache(String registerTablename, String cacheID, String propertyTablename)
            throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void updateValidityTimestamp(String timestamp) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void updateValidityTimestamp(String timestamp, Connection con) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public boolean timestampExists(Connection con) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public List<String> getRegisteredCacheIDs() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public boolean isCacheIDRegistered(String cacheID) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public String getTimestamp(Connection con) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void addTimestamp(String timestamp, Connection con) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void updateTimestamp(String timestamp, Connection con) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static String generateRandomID() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static void setPermanentCacheID(String cacheID) { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static String getCacheID() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static boolean isPermanent() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static void resetCacheID() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static void setRowIdNeeded(boolean needed) { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public static boolean isRowIdNeeded() { throw new UnsupportedOperationException("not yet: the caches issue"); }
}
