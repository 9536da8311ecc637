package beldetia.jchem.db;

import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is used to handle ajc_registrations and ajc_cacheid properties 
 * of the JChemProperties table. <b>AJC_REGISTRATIONS</b> property maps the Java objects
 * which are using a cache, to the structure table belongs to the cache.
 * <b>AJC_CACHEID</b> property is the current identifier of the cache.
 * <p>Currently there are three ways to set a cacheID:</p>
 * <ul>
 * <li><b>randomly generated -</b> a new ID is created for the cache at start up, randomly generated UUID.
 * <li><b>permanent cacheID -</b> the application can set a string ID. We do not recommend to use this
 *     option with multi user applications.
 * <li><b>externally set cacheID -</b> external applications can set the cacheID from outside.
 * </ul>
 * 
 */

@PublicAPI
public class CacheRegistrationUtil extends CacheRegistrationBase {
              
    /**
     * Property key which determines the notification level if there is not cached
     * data for registered Java cache in the database. Valid values are <code>NONE</code>
     * and <code>EXCEPTION</code>. (<code>LOG</code> is used for backward compatibility.)
     */
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
    
    /**
     * Denotes setting {@link #PROP_CACHE_REGISTRATION_SENSITIVITY}. Causes exception being 
     * thrown.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
    
    /**
     * Denotes setting {@link #PROP_CACHE_REGISTRATION_SENSITIVITY}, kept for backward compatibility.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";	
    
    /**
     * Denotes setting {@link #PROP_CACHE_REGISTRATION_SENSITIVITY}. Does not cause exception being 
     * thrown.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";
    
    /**
     * Every instance method below forwards to this delegate with its arguments unchanged.
     */
    private PrivateCacheRegistrationUtil delegate;
    
    /**
     * Initialize over the connection handler.
     * @param conh the connection handler
     * @throws SQLException
     */
    public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        // The base class receives this handler's connection and property table, while the delegate
        // receives the whole handler.
        super(conh.getConnection(), conh.getPropertyTable());
        delegate = new PrivateCacheRegistrationUtil(conh);
    }
 
    /**
      * <p>Updates the ajc_registrations property in the JChemProperties table. If there is
      * no ajc_registrations property in the table, it creates it and then updates it. This way
      * it always maps the cache with the timestamp stored in the timestamp property
      * of the JChemProperties table.</p>
      * <p>If there is a timestamp property missing from the JChemProperties table then it
      * adds it to the table, using the current timestamp of the JChem for Oracle or RDBMS server.</p>
      * <p>NOTE: The connection also must be able to access to the JChemProperties
      * table and read and modify the data in it.</p>
      * 
      * @throws SQLException If there are accessibility problems of the JChemProperties 
      * table (i.e. does not exist or accessible).
      */
    public void registerCache() throws SQLException {
        // Which cache ID gets registered is decided by the delegate, not by this class.
        delegate.registerCache();
    }

    /**
     * Registers a cache permanently with the given cache identifier.
     * @param cacheID the cache identifier
     * @throws SQLException
     */
    public void registerPermanentCache(String cacheID) throws SQLException {
        // The given cacheID is passed straight through; it is not checked here.
        delegate.registerPermanentCache(cacheID);
    }
    
    /**
     * Updates the ajc_registrations property in the JChemProperties table. If there is
     * no ajc_registrations property in the table, it creates it and then updates it. This way
     * it always maps the cache with the timestamp stored in the timestamp property
     * of the JChemProperties table.
     * NOTE: The connection also must be able to access to the JChemProperties
     * table and read and modify the data in it.
     * @param registerTablename the table to register i.e. the fingerprint table in which the data is cached.
     * @param cacheID the cache identifier.
     * @param permanent determines whether or not the registration is permanent.
     * @param propertyTableName the name of the properties table (where the registration is be stored).
     * @param timestamp the timestamp which is currently stored in the properties table.
     * @param updateTimestamp determines whether the timestamp property is updated.
     * @throws SQLException If there are accessibility problems of the JChemProperties 
     * table (i.e. does not exist or accessible). 
     */
    void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName, String timestamp,
            boolean updateTimestamp) throws SQLException {
        // Package-private overload that takes the registration table, the property table and the
        // timestamp explicitly instead of deriving them from the handler. updateTimestamp decides
        // whether the stored timestamp is also written.
        delegate.registerCache(registerTablename, cacheID, permanent, propertyTableName, timestamp, updateTimestamp);
    }

    /**
     * De-registers the current cache from the JChemProperties table's ajc_registrations property.
     * If the cache is registered to the table, it removes the cacheID from this property.
     * 
     * @throws SQLException
     */
    public void unRegisterCache() throws SQLException {
        delegate.unRegisterCache();
    }

    /**
     * De-registers the cacheID from the JChemProperties table's ajc_registrations property.
     * 
     * @param cacheID the cache identifier. 
     * @throws SQLException
     */
    public void unRegisterCache(String cacheID) throws SQLException{
        // Removes the given ID rather than the current one, so other caches can be unregistered
        // through the same object.
        delegate.unRegisterCache(cacheID);
    }

    /**
     * De-registers the cacheID from the JChemProperties table's ajc_registrations property.
     * 
     * @param registerTablename the table of the registration. 
     * @param cacheID the cache identifier. 
     * @param propertyTablename the name of the JChem property table
     * @throws SQLException
     */
    void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException{
        // Package-private counterpart of unRegisterCache(String), with explicit registration and
        // property table names.
        delegate.unRegisterCache(registerTablename, cacheID, propertyTablename);
    }
    
    /**
     * It updates the timestamp of the JChemProperties table to the given timestamp's value.
     * 
     * @param timestamp The timestamp we need to store in the timestamp property table.
     * 
     * @throws SQLException
     */
    void updateValidityTimestamp(String timestamp) throws SQLException{
        // Uses the delegate's own connection. The overload below lets the caller choose the
        // connection.
        delegate.updateValidityTimestamp(timestamp);
    }
    
    /**
     * It updates the timestamp of the JChemProperties table to the given timestamp's value.
     * 
     * @param timestamp The timestamp we need to store in the timestamp property table.
     * @param c the connection
     * @throws SQLException
     */
    void updateValidityTimestamp(String timestamp, Connection c) throws SQLException{
        // Runs on the connection given by the caller rather than on the delegate's connection.
        delegate.updateValidityTimestamp(timestamp, c);
    }    
    
    /**
     * Check if the timestamp exists in the timestamp table
     * @return true - timestamp exists, false - timestamp doesn't exist
     * @throws SQLException
     */
    protected boolean timestampExists(Connection c) throws SQLException{
        // Protected, and takes the connection explicitly, like the other timestamp helpers below.
        return delegate.timestampExists(c);
    }
    
    /**
     * Lists the registered cache identifiers.
     * @return the registered cache identifiers
     * @throws SQLException if something goes wrong
     */
    public List<String> getRegisteredCacheIDs() throws SQLException {
        // The list comes straight from the delegate; this class does no filtering or copying.
        return delegate.getRegisteredCacheIDs();
    }   
    
    /**
     * Returns true, if there is such a cacheID that is registered in the ajc_registrations
     * @param cacheID - the tested cache id
     * @return true if registered, false otherwise
     * @throws SQLException
     */
    public boolean isCacheIDRegistered(String cacheID) throws SQLException {
    	// Checks the given ID, not the current static cache ID.
    	return delegate.isCacheIDRegistered(cacheID);
    }
    
    /**
     * get timestamp that is stored in the ajc_cache_timestamp
     * @throws SQLException
     */
    protected String getTimestamp(Connection c) throws SQLException {    	
    	// Reads the stored value on the given connection; the delegate decides what is returned
    	// when no timestamp exists.
    	return delegate.getTimestamp(c); 
    }
    
    /**
     * Adds the timestamp
     * @throws SQLException
     */
    protected void addTimestamp(String timestamp, Connection c) throws SQLException {
    	// addTimestamp and updateTimestamp are separate calls, so the caller chooses one, for
    	// example by checking timestampExists first.
    	delegate.addTimestamp(timestamp, c);						
    }
    
    /**
     * Updates the timestamp
     * @throws SQLException
     */
    protected void updateTimestamp(String timestamp, Connection c) throws SQLException {
    	delegate.updateTimestamp(timestamp, c);						
    }	

    /**
     * It generates a new random cache identifier, and stores it in a global static variable.
     * @return
     *  the generated cache ID
     */
    public static String generateRandomID() {
    	// Static and tied to no instance or connection. The new ID replaces the current one as
    	// seen through getCacheID.
    	return PrivateCacheRegistrationUtil.generateRandomID();
    }
    
    /**
     * It manually sets a global identifier, which makes the cache permanent.
     */
    public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException {
    	// The IllegalArgumentException is declared here, but the check that throws it is in the
    	// delegate.
    	PrivateCacheRegistrationUtil.setPermanentCacheID(cacheIdentifier);
    }
    
    /**
     * Returns the current cacheID.
     */
    public static String getCacheID() {
    	// Static, so every instance and caller reads the same current ID.
    	return PrivateCacheRegistrationUtil.getCacheID();
    }

    /**
     * Returns a boolean if the cache is in permanent mode.
     */
    public static boolean isPermanent() {
    	// Static state, shared by all callers, like the cache ID itself.
    	return PrivateCacheRegistrationUtil.isPermanent();
    }
    
    /**
     * Resets the cacheID, now no such cache exists.
     */
    public static void resetCacheID() {
    	// After a reset, getCacheID reflects the reset state until a new ID is generated or set.
    	PrivateCacheRegistrationUtil.resetCacheID();
    }
    
    /**
     * Call this method to disable the creation of the rowid_counter
     * and ROWID_COLUMN. Disabling the fingerprint cache
     * will disable the fingerprint searches.
     * 
     * @param needed
     */
    public static void setRowIdNeeded(boolean needed) {
        // A static switch, so it affects every later reader of isRowIdNeeded, not one instance.
        PrivateCacheRegistrationUtil.setRowIdNeeded(needed);
    }

    /**
     * @return true if ROWID_COLUMN is needed.
     */
    public static boolean isRowIdNeeded() {
        return PrivateCacheRegistrationUtil.isRowIdNeeded();
    }
    
}
