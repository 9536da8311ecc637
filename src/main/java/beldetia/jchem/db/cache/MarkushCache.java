package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;

public class MarkushCache extends GeneralCache {

    public MarkushCache(ConnectionHandler conh, TargetCollectionMetaData metaData, int fpColumnCount, CachePool cachePool,
            String[] descriptorTables, Boolean pinned, String indexedTableName, String indexedColumnName, boolean registrationNeeded) throws PersistenceException {
        super(conh, metaData, fpColumnCount, cachePool, pinned, indexedTableName, indexedColumnName,
                registrationNeeded);
        throw new UnsupportedOperationException("not yet: the caches issue");
    }
}
