package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.JChemCacheFactory;

public class CachePool {

    public JChemCache getOrCreateCache(String repositoryUUID, String tableName, String validityTimestamp,
            JChemCacheFactory factory) throws PersistenceException {
        throw new UnsupportedOperationException("not yet: the caches issue");
    }
}
