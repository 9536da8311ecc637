/*
 * Keeps a structure table's rows in a TreeMap keyed by cd_id and mirrors them into two parallel
 * arrays, ids and descriptors, which the index-based getters read. The constructor loads every
 * row. update applies the logged deletes, updates and inserts, or reloads everything, and the
 * arrays are rebuilt after each load. getScreenDescriptor is a hook called once per loaded row,
 * which a subclass can override to attach extra data. All public reads and all loading after
 * construction run under the instance lock.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The cache of a structure table: every row's id with its fingerprint columns and tautomer hash,
 * loaded with SqlStructureRecordRetriever and kept current through the table's log table, under
 * the cache id it registers.
 */
public class GeneralCache implements JChemCache {

    private final String tableName;
    private final int fpColumnCount;
    private final String cacheID;
    private final CacheUpdaterLogTable updater;
    private final SqlStructureRecordRetriever retriever;
    /**
     * The map holds the rows between loads; its key order is what makes index i the i-th smallest
     * cd_id.
     */
    private final TreeMap<Integer, FullScreenDataDescriptor> rows = new TreeMap<Integer, FullScreenDataDescriptor>();
    /**
     * Replaced rather than changed in place after every load, so getId(i) and getDescriptor(i)
     * always describe the same row.
     */
    private int[] ids = new int[0];
    private FullScreenDataDescriptor[] descriptors = new FullScreenDataDescriptor[0];

    public GeneralCache(ConnectionHandler conh, TargetCollectionMetaData metaData, int fpColumnCount,
            CachePool cachePool, Boolean pinned, String indexedTableName, String indexedColumnName,
            boolean registrationNeeded) throws PersistenceException {
        this.tableName = metaData.getQualifiedCollectionName();
        this.fpColumnCount = fpColumnCount;
        try {
            // The cache id is kept in CacheRegistrationUtil, so the first cache generates it and
            // later caches reuse it.
            if (CacheRegistrationUtil.getCacheID() == null) {
                CacheRegistrationUtil.generateRandomID();
            }
            cacheID = CacheRegistrationUtil.getCacheID();
            if (registrationNeeded) {
                new CacheRegistrationUtil(conh).registerCache();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        retriever = new SqlStructureRecordRetriever(conh, tableName, indexedTableName);
        updater = new CacheUpdaterLogTable(conh, cacheID, tableName, indexedTableName, false);
        // Fills the cache with every row before construction ends; this runs before any subclass
        // constructor body.
        load(null);
    }

    public String getCacheID() {
        return cacheID;
    }

    @Override
    public synchronized int size() {
        return ids.length;
    }

    @Override
    public synchronized int getId(int index) {
        return ids[index];
    }

    @Override
    public synchronized FullScreenDataDescriptor getDescriptor(int index) {
        return descriptors[index];
    }

    @Override
    public synchronized void update(ConnectionHandler conh) throws PersistenceException {
        // Changes are marked, read, applied and then deleted; if applying them throws, the delete
        // is never reached and the log keeps them.
        updater.markChanges(conh);
        CacheChanges changes = updater.getChanges(conh);
        // A full reload is chosen when the log asks for it, or when isFullReloadNeeded returns
        // true for the number of changes against the number of cached rows.
        if (changes.isLoadAll() || changes.isCompareIdLists() || updater.isFullReloadNeeded(
                changes.getUpdates().size() + changes.getInserts().size() + changes.getDeletes().size(),
                rows.size())) {
            reload();
        } else {
            for (int i = 0; i < changes.getDeletes().size(); i++) {
                rows.remove(changes.getDeletes().get(i));
            }
            IntVector reload = new IntVector();
            // Updated and inserted ids are dropped and then fetched again together. For example,
            // deletes {5}, updates {7} and inserts {9} remove rows 5 and 7, then load rows 7 and
            // 9.
            for (IntVector list : new IntVector[] {changes.getUpdates(), changes.getInserts()}) {
                for (int i = 0; i < list.size(); i++) {
                    rows.remove(list.get(i));
                    reload.add(list.get(i));
                }
            }
            load(reload);
        }
        updater.deleteMarkedChanges(conh);
    }

    /** Loads every row again. */
    protected synchronized void reload() throws PersistenceException {
        rows.clear();
        load(null);
    }

    /** The screen descriptor of a row; null, as a plain table has none. */
    protected byte[] getScreenDescriptor(int id) throws PersistenceException {
        return null;
    }

    /** Loads the given rows, or all rows for null, and rebuilds the id order. */
    private void load(IntVector idList) throws PersistenceException {
        List<String> fields = new ArrayList<String>();
        fields.add("CD_ID");
        // With fpColumnCount 16, the retriever is asked for CD_ID, CD_FP1 to CD_FP16 and
        // CD_TAUT_HASH.
        for (int i = 1; i <= fpColumnCount; i++) {
            fields.add("CD_FP" + i);
        }
        fields.add("CD_TAUT_HASH");
        CloseableExIterator<StructureRecord, PersistenceException> records =
                retriever.getRecordIterator(idList, fields, false, false);
        try {
            while (records.hasNext()) {
                StructureRecord record = records.next();
                int[] fp = new int[fpColumnCount];
                for (int i = 0; i < fpColumnCount; i++) {
                    fp[i] = ((Number) record.getValue("CD_FP" + (i + 1))).intValue();
                }
                Number tautHash = (Number) record.getValue("CD_TAUT_HASH");
                // A null tautomer hash is stored as 0.
                rows.put(record.getId(), new FullScreenDataDescriptor(fp, tautHash == null ? 0 : tautHash.intValue(),
                        getScreenDescriptor(record.getId())));
            }
        } finally {
            records.close();
        }
        // The arrays are rebuilt from the whole map even when only a few ids were loaded, so
        // deletions made before load also disappear from them.
        ids = new int[rows.size()];
        descriptors = new FullScreenDataDescriptor[rows.size()];
        int i = 0;
        for (java.util.Map.Entry<Integer, FullScreenDataDescriptor> e : rows.entrySet()) {
            ids[i] = e.getKey();
            descriptors[i++] = e.getValue();
        }
    }
}
