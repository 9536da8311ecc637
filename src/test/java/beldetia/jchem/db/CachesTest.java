/*
 * Exercises the cache side of a Derby structure table MOLS seeded with four molecules, ids 1 to 4.
 * It covers registration of cache ids, the MOLS_UL log table through which changes reach a cache,
 * the SQL record retriever and the cache pool. Changes are simulated by inserting raw log rows
 * with log(), each tagged with the cache id it is meant for. CacheRegistrationUtil keeps its
 * current cache id in static state, so tearDown resets it after every test. The pool test ties
 * these together: a cache built through the factory registers itself, then applies logged inserts
 * and deletes on update.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.GeneralCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CachesTest {

    private ConnectionHandler ch;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withMolecules("CCO", "CCN", "CCC", "c1ccccc1");
    }

    @AfterEach
    void tearDown() throws Exception {
        // The cache id is static state and would otherwise leak into the next test's registration
        // checks.
        CacheRegistrationUtil.resetCacheID();
        ch.close();
    }

    /**
     * update_info takes the forms used below: Update:id, Insert:id;id, Deleted:id, or a bare
     * Inserts or Updates without ids.
     */
    private void log(String info, String cacheId) throws Exception {
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("INSERT INTO MOLS_UL (update_info, cache_id) VALUES ('" + info + "', '" + cacheId + "')");
        }
    }

    @Test
    void registersCachesAndKeepsTheCacheId() throws Exception {
        CacheRegistrationUtil.resetCacheID();
        assertNull(CacheRegistrationUtil.getCacheID());
        CacheRegistrationUtil reg = new CacheRegistrationUtil(ch);
        reg.registerCache();
        String id = CacheRegistrationUtil.getCacheID();
        // A generated id is 32 characters long and is not permanent.
        assertEquals(32, id.length());
        assertFalse(CacheRegistrationUtil.isPermanent());
        assertTrue(reg.isCacheIDRegistered(id));
        // Registering a permanent id replaces the current one, and generating a random id
        // afterwards leaves the current id unchanged.
        reg.registerPermanentCache("mine");
        assertTrue(CacheRegistrationUtil.isPermanent());
        assertEquals("mine", CacheRegistrationUtil.getCacheID());
        assertNotSame("mine", CacheRegistrationUtil.generateRandomID());
        assertEquals("mine", CacheRegistrationUtil.getCacheID());
        // Both ids stay registered, listed in registration order. unRegisterCache() removes the
        // current id and the one-argument form removes the earlier one, which empties the list.
        assertEquals(Arrays.asList(id, "mine"), reg.getRegisteredCacheIDs());
        reg.unRegisterCache();
        reg.unRegisterCache(id);
        assertTrue(reg.getRegisteredCacheIDs().isEmpty());
        reg.registerCache();
        // This form passes the registration and property table names explicitly along with the id,
        // and removes "mine".
        reg.unRegisterCache("JChemProperties_CR", "mine", "JChemProperties");
        assertFalse(reg.isCacheIDRegistered("mine"));

        assertThrows(IllegalArgumentException.class, () -> CacheRegistrationUtil.setPermanentCacheID(" "));
        // An id of 33 characters, one more than a generated id, is refused, as is a blank id.
        assertThrows(IllegalArgumentException.class,
                () -> CacheRegistrationUtil.setPermanentCacheID("123456789012345678901234567890123"));
        // The row-id flag is static too, so it is set back to true before the test goes on.
        CacheRegistrationUtil.setRowIdNeeded(false);
        assertFalse(CacheRegistrationUtil.isRowIdNeeded());
        CacheRegistrationUtil.setRowIdNeeded(true);

        // No timestamp exists until addTimestamp, and updateTimestamp overwrites it.
        // updateValidityTimestamp needs no connection argument and changes the value getTimestamp
        // reads as well.
        assertFalse(reg.timestampExists(ch.getConnection()));
        reg.addTimestamp("t1", ch.getConnection());
        reg.updateTimestamp("t2", ch.getConnection());
        assertEquals("t2", reg.getTimestamp(ch.getConnection()));
        reg.updateValidityTimestamp("t3");
        assertEquals("t3", reg.getTimestamp(ch.getConnection()));
    }

    @Test
    void theLogTableTellsAndForgetsTheChangesOfACache() throws Exception {
        // isValid turns false once log rows for cacheA are pending, and markChanges makes it true
        // again.
        CacheUpdaterLogTable updater = new CacheUpdaterLogTable(ch, "cacheA", "MOLS", null, false);
        assertTrue(updater.isValid(ch));
        log("Update:1", "cacheA");
        log("Insert:2;3", "cacheA");
        log("Deleted:4", "cacheA");
        log("Update:9", "cacheB");
        assertFalse(updater.isValid(ch));
        updater.markChanges(ch);
        assertTrue(updater.isValid(ch));
        // getChanges reports updates [1], inserts [2, 3] (index 1 holds 3) and deletes [4], and
        // nothing logged for cacheB shows up.
        log("Update:3", "cacheA");
        CacheChanges changes = updater.getChanges(ch);
        assertEquals(1, changes.getUpdates().size());
        assertEquals(1, changes.getUpdates().get(0));
        assertEquals(3, changes.getInserts().get(1));
        assertEquals(4, changes.getDeletes().get(0));
        assertFalse(changes.isLoadAll() || changes.isCompareIdLists());
        updater.deleteMarkedChanges(ch);
        assertEquals(0, updater.getChanges(ch).getUpdates().size());

        // A bare Inserts entry carries no ids and asks for the id lists to be compared, while a
        // bare Updates asks for a full load.
        log("Inserts", "cacheA");
        updater.markChanges(ch);
        assertTrue(updater.getChanges(ch).isCompareIdLists());
        updater.deleteMarkedChanges(ch);
        log("Updates", "cacheA");
        updater.markChanges(ch);
        assertTrue(updater.getChanges(ch).isLoadAll());

        // Together these two calls leave MOLS_UL with no rows, the cacheA entries still present
        // included.
        updater.deleteLogsForInvalidCacheids(Set.of("cacheB"), ch);
        updater.removeLogsForExpiredCacheid(ch, "cacheB");
        assertEquals(0, DBUtil.getRowCount(ch.getConnection(), "MOLS_UL"));
        // With 100 as the second argument, 11 calls for a full reload and 10 does not, so the
        // boundary lies between them.
        assertTrue(updater.isFullReloadNeeded(11, 100));
        assertFalse(updater.isFullReloadNeeded(10, 100));
    }

    @Test
    void logTableScripts() throws Exception {
        // A freshly created MOLS has a log table of the expected shape. It is then replaced by one
        // whose update_info is only 60 characters wide, which the column-size check reports until
        // modifyHelperTable runs.
        assertFalse(CacheUpdaterLogTable.isCacheStructureInvalid(ch, "MOLS"));
        assertFalse(CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(ch, "MOLS"));
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("DROP TABLE MOLS_UL");
            st.executeUpdate("CREATE TABLE MOLS_UL (update_id INTEGER, update_info VARCHAR(60), cache_id VARCHAR(32))");
        }
        assertTrue(CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(ch, "MOLS"));
        CacheUpdaterLogTable.modifyHelperTable(ch, "MOLS");
        assertFalse(CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(ch, "MOLS"));
        log("Update:1", "x");
        // Recreating the log table drops its rows, and after the table is dropped outright the
        // cache structure of MOLS counts as invalid.
        CacheUpdaterLogTable.reCreateTableScript(ch, DatabaseOptions.getFromDatabase(ch), "MOLS", 0);
        assertEquals(0, DBUtil.getRowCount(ch.getConnection(), "MOLS_UL"));
        CacheUpdaterLogTable.dropTableScript(ch, ch.getConnection(), "MOLS");
        assertFalse(TableUtil.isTableExists(ch.getConnection(), "MOLS_UL"));
        assertTrue(CacheUpdaterLogTable.isCacheStructureInvalid(ch, "MOLS"));
    }

    /**
     * Drains the iterator into a list of record ids and closes it in finally, so it is released
     * even when next() throws.
     */
    private static List<Integer> ids(CloseableExIterator<StructureRecord, PersistenceException> it) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        try {
            while (it.hasNext()) {
                ids.add(it.next().getId());
            }
        } finally {
            it.close();
        }
        return ids;
    }

    private static IntVector vector(int... ids) {
        IntVector v = new IntVector();
        for (int id : ids) {
            v.add(id);
        }
        return v;
    }

    @Test
    void recordRetrieverReadsTheRequestedRows() throws Exception {
        SqlStructureRecordRetriever retriever = new SqlStructureRecordRetriever(ch, "MOLS");
        List<String> fields = Arrays.asList("CD_ID", "CD_SMILES");
        // With true as the third argument, the ids come back in the requested order 3, 1, 2. The
        // other calls are sorted first because their order is not checked. A null id list reads
        // all four rows, and an empty vector reads none.
        assertEquals(Arrays.asList(3, 1, 2), ids(retriever.getRecordIterator(vector(3, 1, 2), fields, true, false)));
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(retriever.getRecordIterator(null, fields, false, false)).stream()
                .sorted().toList());
        assertEquals(Arrays.asList(1, 3), ids(retriever.getRecordIterator(vector(1, 3), fields, false, false)).stream()
                .sorted().toList());
        assertTrue(ids(retriever.getRecordIterator(vector(), fields, false, false)).isEmpty());
        assertEquals(1, ids(retriever.getRecordIterator(fields, "cd_id", 2, 0)).size());
        assertEquals(2, ids(retriever.getRecordIterator(fields, null, 0, 2)).size());
        // Accepts only even ids and reports that it does not accept everything, so the retriever
        // yields rows 2 and 4.
        IdAcceptor even = new IdAcceptor() {
            @Override
            public boolean isAccepted(int id) {
                return id % 2 == 0;
            }

            @Override
            public boolean isEverythingAccepted() {
                return false;
            }
        };
        assertEquals(Arrays.asList(2, 4), ids(retriever.getRecordIterator(null, fields, false, even, false)).stream()
                .sorted().toList());
        // next() is called without hasNext(), and the value is looked up by column name; row 1
        // holds CCO.
        CloseableExIterator<StructureRecord, PersistenceException> one =
                retriever.getRecordIterator(vector(1), fields, false, false);
        assertEquals("CCO", one.next().getValue("CD_SMILES"));
        one.close();
    }

    @Test
    void theCachePoolKeepsACachePerTableAndValidityTimestamp() throws Exception {
        DatabaseProperties props = new DatabaseProperties(ch, false);
        TargetCollectionMetaData metaData = new TargetCollectionMetaData(props, "MOLS");
        CachePool pool = new CachePool();
        ComposingCacheFactory.DefaultJChemCacheFactory factory = new ComposingCacheFactory.DefaultJChemCacheFactory(
                pool, ch, metaData, new String[0], null, null, null, true);
        // The first call builds a GeneralCache holding all four rows and registers its id. The
        // second call, with the same table and an unchanged validity timestamp, returns the same
        // instance from the pool.
        JChemCache cache = ComposingCacheFactory.createCache(pool, metaData, factory);
        assertTrue(cache instanceof GeneralCache);
        assertSame(cache, ComposingCacheFactory.createCache(pool, metaData, factory));
        assertEquals(4, cache.size());
        assertEquals(4, cache.getDescriptor(0).getFingerprint().length);
        assertTrue(new CacheRegistrationUtil(ch).isCacheIDRegistered(((GeneralCache) cache).getCacheID()));

        // The new row gets id 5 and row 1 is deleted, and both changes are logged under the
        // cache's own id so update() picks them up. One in and one out keeps the size at 4, with
        // ids now 2, 3, 4, 5 in order.
        TableInfoTest.insert(ch.getConnection(), "MOLS", "CCO");
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("DELETE FROM MOLS WHERE cd_id = 1");
        }
        log("Insert:5", ((GeneralCache) cache).getCacheID());
        log("Deleted:1", ((GeneralCache) cache).getCacheID());
        cache.update(ch);
        assertEquals(4, cache.size());
        assertEquals(5, cache.getId(3));
        assertArrayEquals(new int[] {2, 3, 4, 5}, new int[] {cache.getId(0), cache.getId(1), cache.getId(2),
            cache.getId(3)});

        // Resetting the validity timestamp makes the pool build a new cache. Without
        // fingerprint.numberOfBits the factory cannot build one and throws PersistenceException.
        TableInfo.resetTableValidityTimestamp(props, "MOLS");
        assertNotSame(cache, ComposingCacheFactory.createCache(pool, metaData, factory));
        props.deleteTableProperty("MOLS", "fingerprint.numberOfBits");
        assertThrows(PersistenceException.class, factory::createCache);

        // A Markush table MK, given its MFP descriptors and a factory built with the Markush
        // descriptor names, yields a MarkushCache.
        TableInfo.createTable(ch, TableInfoTest.options("MK", 3), null);
        TableInfoTest.insert(ch.getConnection(), "MK", "CCO");
        new MDTableHandler(ch, "MK").incRegenerateDescriptorTable("MFP");
        TargetCollectionMetaData markush = new TargetCollectionMetaData(props, "MK");
        JChemCache markushCache = ComposingCacheFactory.createCache(pool, markush,
                new ComposingCacheFactory.DefaultJChemCacheFactory(pool, ch, markush,
                        MarkushTableInfo.getMarkushDescriptorNames(), null, null, null, false));
        assertTrue(markushCache instanceof beldetia.jchem.db.cache.MarkushCache);
        assertEquals(64, markushCache.getDescriptor(0).getScreenDescriptor().length);
    }
}
