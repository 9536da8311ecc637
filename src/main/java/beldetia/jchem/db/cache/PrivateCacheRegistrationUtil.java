/*
 * Records cache ids in a registration table and a registration timestamp in the property table,
 * and keeps the process-wide cache id in static fields that every instance shares. registerCache
 * asks whether the id already has a row, then updates it or inserts one, so a second call with the
 * same id refreshes the existing row instead of adding another. The forms without a table name
 * read the registration table name from the property table on each call, through a fresh
 * DatabaseProperties. The static id comes from generateRandomID or setPermanentCacheID and is
 * cleared by resetCacheID; once it is permanent, random generation no longer replaces it until a
 * reset.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registers caches in the registration table named by the property table ("cache_id",
 * "registration_time", "is_protected"), keeps the registration timestamp property, and holds the
 * cache id of this process: random, or permanent when the application sets it.
 */
public class PrivateCacheRegistrationUtil {

    /** The longest cache id the registration table holds. */
    public static final int MAX_CACHE_ID_LENGTH = 32;

    /**
     * Property key for the registration timestamp, used by registerCache when updateTimestamp is
     * true and by every timestamp method below.
     */
    private static final String TIMESTAMP_PROPERTY = "cache.registration_timestamp";

    /**
     * cacheID and permanent are static, so every instance in the process shares one id; their
     * accessors are static synchronized.
     */
    private static String cacheID;
    private static boolean permanent;
    /**
     * Defaults to true; its accessors, unlike those of the two fields above, are not synchronized.
     */
    private static boolean rowIdNeeded = true;

    /**
     * Supplies both the database connection and the property table name.
     */
    private final ConnectionHandler conh;

    public PrivateCacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
    }

    /**
     * Each call builds a new DatabaseProperties on the given connection, combined with this
     * handler's property table name.
     */
    private DatabaseProperties props(Connection con) throws SQLException {
        return new DatabaseProperties(new ConnectionHandler(con, conh.getPropertyTable()), false);
    }

    /**
     * Looked up on every call rather than cached, so each no-argument operation reads the
     * registration table name again.
     */
    private String registrationTable() throws SQLException {
        return props(conh.getConnection()).getCacheRegistrationTableName();
    }

    /**
     * Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff.
     */
    private static String now() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }

    /** Registers this process's cache id, made first when there is none. */
    public void registerCache() throws SQLException {
        // A null id means resetCacheID ran or no id was ever made, so permanent is false here and
        // generateRandomID stores its result as the new cache id.
        String id = getCacheID();
        if (id == null) {
            id = generateRandomID();
        }
        // The row's is_protected follows the current permanent flag; the timestamp property is
        // left unchanged.
        registerCache(registrationTable(), id, permanent, conh.getPropertyTable(), now(), false);
    }

    /**
     * An invalid id throws IllegalArgumentException before any SQL runs.
     */
    public void registerPermanentCache(String id) throws SQLException {
        setPermanentCacheID(id);
        registerCache(registrationTable(), id, true, conh.getPropertyTable(), now(), false);
    }

    public void registerCache(String registerTablename, String id, boolean isPermanent, String propertyTableName,
            String timestamp, boolean updateTimestamp) throws SQLException {
        Connection con = conh.getConnection();
        // Both statements take their parameters in the same order, so the three set calls below
        // fit either one.
        String sql = isCacheIDRegistered(registerTablename, id)
                ? "UPDATE [TABLENAME] SET registration_time = ?, is_protected = ? WHERE cache_id = ?"
                : "INSERT INTO [TABLENAME] (registration_time, is_protected, cache_id) VALUES (?, ?, ?)";
        // The table name replaces the [TABLENAME] placeholder; the values are bound as parameters.
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql,
                registerTablename);
        try {
            stmt.setString(1, timestamp);
            stmt.setInt(2, isPermanent ? 1 : 0);
            stmt.setString(3, id);
            stmt.executeUpdate();
        } finally {
            // Closed in finally, so a failing update still releases the statement.
            stmt.close();
        }
        // Written on the same connection con, into the property table passed in, which need not be
        // the handler's own.
        if (updateTimestamp) {
            new DatabaseProperties(new ConnectionHandler(con, propertyTableName), false)
                    .setProperty(TIMESTAMP_PROPERTY, timestamp);
        }
    }

    /**
     * Does nothing when no cache id exists.
     */
    public void unRegisterCache() throws SQLException {
        if (getCacheID() != null) {
            unRegisterCache(getCacheID());
        }
    }

    public void unRegisterCache(String id) throws SQLException {
        unRegisterCache(registrationTable(), id, conh.getPropertyTable());
    }

    /**
     * Deletes every row with this id; when there is none, the update count is ignored and nothing
     * fails.
     */
    public void unRegisterCache(String registerTablename, String id, String propertyTablename) throws SQLException {
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "DELETE FROM [TABLENAME] WHERE cache_id = ?", registerTablename);
        try {
            stmt.setString(1, id);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public void updateValidityTimestamp(String timestamp) throws SQLException {
        updateValidityTimestamp(timestamp, conh.getConnection());
    }

    /**
     * The same key goes through setProperty here, and through addProperty and updateProperty
     * below.
     */
    public void updateValidityTimestamp(String timestamp, Connection con) throws SQLException {
        props(con).setProperty(TIMESTAMP_PROPERTY, timestamp);
    }

    public boolean timestampExists(Connection con) throws SQLException {
        return getTimestamp(con) != null;
    }

    /** The registration timestamp, null when none is stored. */
    public String getTimestamp(Connection con) throws SQLException {
        return props(con).getProperty(TIMESTAMP_PROPERTY);
    }

    public void addTimestamp(String timestamp, Connection con) throws SQLException {
        props(con).addProperty(TIMESTAMP_PROPERTY, timestamp);
    }

    public void updateTimestamp(String timestamp, Connection con) throws SQLException {
        props(con).updateProperty(TIMESTAMP_PROPERTY, timestamp);
    }

    /**
     * Rows come back in registration_time order; the result is an empty list when the table has no
     * rows.
     */
    public List<String> getRegisteredCacheIDs() throws SQLException {
        List<String> ids = new ArrayList<String>();
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "SELECT cache_id FROM [TABLENAME] ORDER BY registration_time",
                registrationTable());
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return ids;
    }

    public boolean isCacheIDRegistered(String id) throws SQLException {
        return isCacheIDRegistered(registrationTable(), id);
    }

    /**
     * True when at least one row has the id.
     */
    private boolean isCacheIDRegistered(String registerTablename, String id) throws SQLException {
        PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "SELECT cache_id FROM [TABLENAME] WHERE cache_id = ?", registerTablename);
        try {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * A new random id of 32 characters; it becomes this process's cache id unless that is
     * permanent.
     */
    public static synchronized String generateRandomID() {
        // A 36-character UUID string minus its four hyphens leaves 32 hex characters, exactly
        // MAX_CACHE_ID_LENGTH.
        String id = UUID.randomUUID().toString().replace("-", "");
        // A permanent id is never overwritten, but the fresh id is still returned.
        if (!permanent) {
            cacheID = id;
        }
        return id;
    }

    /**
     * @throws IllegalArgumentException for a blank id or one longer than 32 characters
     */
    public static synchronized void setPermanentCacheID(String id) {
        // The length test uses the untrimmed id: "   " fails as blank, 33 characters fail as too
        // long, and " a " is stored with its spaces.
        if (id == null || id.trim().isEmpty() || id.length() > MAX_CACHE_ID_LENGTH) {
            throw new IllegalArgumentException("A cache id must have 1 to " + MAX_CACHE_ID_LENGTH
                    + " characters: " + id);
        }
        cacheID = id;
        permanent = true;
    }

    public static synchronized String getCacheID() {
        return cacheID;
    }

    public static synchronized boolean isPermanent() {
        return permanent;
    }

    /** Forgets the cache id; getCacheID gives null until one is made or set. */
    public static synchronized void resetCacheID() {
        // Clearing permanent lets generateRandomID set the id again.
        cacheID = null;
        permanent = false;
    }

    public static void setRowIdNeeded(boolean needed) {
        rowIdNeeded = needed;
    }

    public static boolean isRowIdNeeded() {
        return rowIdNeeded;
    }
}
