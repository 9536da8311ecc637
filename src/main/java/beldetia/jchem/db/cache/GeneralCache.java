package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;

public class GeneralCache implements JChemCache {

    public GeneralCache(ConnectionHandler conh, TargetCollectionMetaData metaData, int fpColumnCount, CachePool cachePool,
            Boolean pinned, String indexedTableName, String indexedColumnName, boolean registrationNeeded) throws PersistenceException {
        throw new UnsupportedOperationException("not yet: the caches issue");
    }
}
