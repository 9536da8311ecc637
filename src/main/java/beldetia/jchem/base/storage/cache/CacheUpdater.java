/*
 * Contract by which a cache learns, as CacheChanges, what changed in its structure table and keeps
 * the change logs in step with the cache ids in use. Most of its calls take the ConnectionHandler
 * they should work through.
 */
package beldetia.jchem.base.storage.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.util.ConnectionHandler;
import java.util.Set;

/**
 * Tells a cache what changed in its structure table.
 */
public interface CacheUpdater {

    boolean isValid(ConnectionHandler ch) throws PersistenceException;

    CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException;

    void markChanges(ConnectionHandler ch) throws PersistenceException;

    void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException;

    StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch);

    /**
     * Takes no connection; the decision rests only on the two counts it is given.
     */
    boolean isFullReloadNeeded(int invalidItemCount, int itemCount);

    void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler conh)
            throws PersistenceException;

    void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) throws PersistenceException;

    boolean isDataStoredInDB();

    boolean isAllDataStoredInCache();

    boolean isCachePreferred();

    boolean isDbUsedForUpdate();
}
