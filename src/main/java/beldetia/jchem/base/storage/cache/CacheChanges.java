package beldetia.jchem.base.storage.cache;

import beldetia.common.util.IntVector;

/**
 * What changed in a structure table since a cache last looked.
 */
public class CacheChanges {

    private final IntVector updates;
    private final IntVector inserts;
    private final IntVector deletes;
    private final boolean compareIdLists;
    private final boolean loadAll;

    public CacheChanges(IntVector updates, IntVector inserts, IntVector deletes, boolean compareIdLists,
            boolean loadAll) {
        this.updates = updates;
        this.inserts = inserts;
        this.deletes = deletes;
        this.compareIdLists = compareIdLists;
        this.loadAll = loadAll;
    }

    public IntVector getUpdates() {
        return updates;
    }

    public IntVector getInserts() {
        return inserts;
    }

    public IntVector getDeletes() {
        return deletes;
    }

    /** The id lists of the table and the cache must be compared to find inserts and deletes. */
    public boolean isCompareIdLists() {
        return compareIdLists;
    }

    /** The cache must be loaded again whole. */
    public boolean isLoadAll() {
        return loadAll;
    }
}
