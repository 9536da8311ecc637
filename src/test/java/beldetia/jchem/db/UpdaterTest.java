/*
 * Tests the Updater, which finds repository upgrade steps and applies them one at a time. Each
 * test damages a fresh repository by dropping a column or table, deleting a property, changing a
 * column type or rewinding a stored version. offeredOnceAndGone then checks that one step is
 * offered, that performing it returns a result, and that a new Updater finds nothing left. Damage
 * is applied in sequence and repaired before the next, so at most one pending step exists at each
 * check. The tables MOLS and OTHER are made the same way, and only MOLS is damaged.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.sql.TableUtil;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdaterTest {

    private ConnectionHandler ch;
    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withPropertyTable();
        props = new DatabaseProperties(ch, false);
        TableInfo.createTable(ch, TableInfoTest.options("MOLS", 2), null);
        TableInfo.createTable(ch, TableInfoTest.options("OTHER", 2), null);
        TableInfoTest.insert(ch.getConnection(), "MOLS", "CCO");
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    private void sql(String sql) throws Exception {
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** The step is offered, performing it works, and no step is left afterwards. */
    private void offeredOnceAndGone(String processingMessage) throws Exception {
        // Only the first pending step is taken, so the caller must leave exactly one kind of
        // damage for the final null check to pass.
        Updater updater = new Updater(ch);
        Updater.UpdateInfo ui = updater.getNextUpdateInfo();
        assertNotNull(ui, processingMessage);
        // An empty expected message, as several tests pass, makes this check accept any step.
        assertTrue(ui.processingMessage.contains(processingMessage), ui.processingMessage);
        assertNotNull(updater.performCurrentUpdate(null));
        // A second, fresh Updater rereads the repository as it now stands instead of reusing the
        // first one's state.
        Updater.UpdateInfo left = new Updater(ch).getNextUpdateInfo();
        // The leftover step's message is used as the failure text, so a failed run shows which
        // step was still pending.
        assertNull(left, left == null ? "" : left.processingMessage);
    }

    @Test
    void aRepositoryMadeByThisCodeNeedsNoUpdate() throws Exception {
        // A repository just built by this code must offer no step at all.
        assertNull(new Updater(ch).getNextUpdateInfo());
        assertEquals(false, new Updater(ch).isUpdateNeededForTable("MOLS"));
    }

    @Test
    void propertyTableSteps() throws Exception {
        // Removing prop_value_ext from the property table triggers the property table upgrade
        // step.
        sql("ALTER TABLE JChemProperties DROP COLUMN prop_value_ext");
        offeredOnceAndGone("Upgrading property table");
        props.deleteProperty("propertytable.identifier");
        offeredOnceAndGone("Adding new properties");
        assertNotNull(props.getProperty("propertytable.identifier"));
        props.deleteTableProperty("MOLS", "absoluteStereo");
        // Deleting one table property is repaired by a step whose message is not checked; the
        // value comes back as "true".
        offeredOnceAndGone("");
        assertEquals("true", props.getTableProperty("MOLS", "absoluteStereo"));
    }

    @Test
    void missingColumnAndLogTableSteps() throws Exception {
        // Three columns dropped at once are restored by a single step, since nothing may be
        // pending afterwards.
        sql("ALTER TABLE MOLS DROP COLUMN cd_hash");
        sql("ALTER TABLE MOLS DROP COLUMN cd_flags");
        sql("ALTER TABLE MOLS DROP COLUMN cd_timestamp");
        offeredOnceAndGone("");
        assertTrue(TableInfo.containsColumn(ch, "MOLS", "cd_timestamp"));
        sql("ALTER TABLE MOLS DROP COLUMN cd_sortable_formula");
        offeredOnceAndGone("");
        sql("ALTER TABLE MOLS DROP COLUMN cd_pre_calculated");
        offeredOnceAndGone("");
        sql("ALTER TABLE MOLS DROP COLUMN cd_taut_hash");
        // Only MOLS needs an update; OTHER, created the same way but left intact, does not.
        assertTrue(new Updater(ch).isUpdateNeededForTable("MOLS"));
        assertEquals(false, new Updater(ch).isUpdateNeededForTable("OTHER"));
        offeredOnceAndGone("");
        assertTrue(TableInfo.containsColumn(ch, "MOLS", "cd_taut_hash"));
        // Dropping the MOLS_UL table is a separate kind of damage, repaired by a step that creates
        // it again.
        sql("DROP TABLE MOLS_UL");
        offeredOnceAndGone("");
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "MOLS_UL"));
    }

    @Test
    void columnTypeSteps() throws Exception {
        TableInfo.createTable(ch, TableInfoTest.options("QUERIES", 4), null);
        sql("ALTER TABLE QUERIES DROP COLUMN cd_smarts");
        // Replacing cd_smarts with a BLOB column triggers a step that changes it back to a VARCHAR
        // column.
        sql("ALTER TABLE QUERIES ADD cd_smarts BLOB");
        offeredOnceAndGone("Altering tables");
        assertTrue(TableInfo.containsColumn(ch, "QUERIES", "cd_smarts", "VARCHAR"));
        sql("DROP TABLE MOLS_UL");
        // MOLS_UL is recreated with column sizes that the cache log check treats as invalid until
        // the offered step runs.
        sql("CREATE TABLE MOLS_UL (update_id INTEGER, update_info VARCHAR(60), cache_id VARCHAR(32))");
        offeredOnceAndGone("");
        assertFalse(beldetia.jchem.base.storage.cache.impl.CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(ch,
                "MOLS"));
    }

    @Test
    void regenerationStepsFollowTheStoredVersions() throws Exception {
        props.setTableProperty("MOLS", "version", "100");
        // An Updater limited to OTHER ignores the outdated MOLS and offers nothing; the unlimited
        // one then regenerates MOLS and stores the current version.
        Updater only = new Updater(ch, Collections.singletonList("OTHER"));
        assertNull(only.getNextUpdateInfo());
        offeredOnceAndGone("");
        assertEquals(Integer.toString(VersionInfo.getJChemTableVersion()), props.getTableProperty("MOLS", "version"));

        sql("ALTER TABLE MOLS ADD heavy INTEGER");
        // The heavy column is registered as computed from atomCount(); rewinding ctVersion makes
        // one step fill it.
        TableInfo.saveChemTermColNamesAndExprs(ch, props, "MOLS", Map.of("heavy", "atomCount()"));
        props.setTableProperty("MOLS", "ctVersion", "100");
        offeredOnceAndGone("");
        // Rewinding both versions together still gives a single step, after which heavy holds 3
        // for the three atoms of CCO and cd_smiles is kept.
        props.setTableProperty("MOLS", "version", "100");
        props.setTableProperty("MOLS", "ctVersion", "100");
        offeredOnceAndGone("");
        try (Statement st = ch.getConnection().createStatement()) {
            java.sql.ResultSet rs = st.executeQuery("SELECT heavy, cd_smiles FROM MOLS");
            rs.next();
            assertEquals(3, rs.getInt(1));
            assertEquals("CCO", rs.getString(2));
        }
        // Once every step has run, the regeneration checker lists no table for type argument 0.
        assertEquals(Arrays.asList(), RegenerationChecker.getTablesToRegenerate(ch, 0, null));
    }
}
