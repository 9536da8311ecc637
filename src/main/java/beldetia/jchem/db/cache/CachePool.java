package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.JChemCacheFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The caches of a process, one per structure table of a property table, each kept while the
 * table's validity timestamp stays the same.
 */
public class CachePool {

    private static final CachePool INSTANCE = new CachePool();

    private final Map<String, JChemCache> caches = new HashMap<String, JChemCache>();

    private final Map<String, String> timestamps = new HashMap<String, String>();

    public static CachePool getInstance() {
        return INSTANCE;
    }

    /**
     * The cache of the table, made by the factory when there is none or the one there was made
     * under another validity timestamp.
     */
    public synchronized JChemCache getOrCreateCache(String repositoryUUID, String tableName, String validityTimestamp,
            JChemCacheFactory factory) throws PersistenceException {
        String key = repositoryUUID + "/" + tableName;
        JChemCache cache = caches.get(key);
        if (cache == null || !PersistenceSupport.checkTimeStamp(timestamps.get(key), validityTimestamp)) {
            cache = factory.createCache();
            caches.put(key, cache);
            timestamps.put(key, validityTimestamp);
        }
        return cache;
    }
}
