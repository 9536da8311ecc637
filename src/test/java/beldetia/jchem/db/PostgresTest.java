/*
 * Tests schema-aware table handling, pre-regeneration and one Updater step against a running
 * PostgreSQL server. Each test creates its own schema and connects the handler with that schema as
 * current. It then creates a property table and a molecule table mols with three regenerated rows,
 * and drops the schema with CASCADE afterwards. Table names come back qualified as schema.mols,
 * and the pre-regeneration and Updater calls take that form as input.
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

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs whose code needs PostgreSQL, on the server test.sh starts (BACKEND_PG_URL).
 */
class PostgresTest {

    /**
     * A system property overrides the BACKEND_PG_URL environment variable, which in turn overrides
     * a local default.
     */
    private static final String URL = System.getProperty("backend.pg.url",
            System.getenv().getOrDefault("BACKEND_PG_URL", "jdbc:postgresql://localhost:5432/backend"));

    /**
     * JUnit builds a new instance for each test, so each test gets its own schema name: the
     * current nanosecond clock in hex, prefixed with t so the name starts with a letter.
     */
    private final String schema = "t" + Long.toHexString(System.nanoTime());

    private ConnectionHandler ch;

    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        // The schema must exist before the handler connects with currentSchema, so a plain JDBC
        // connection creates it first.
        try (Connection con = DriverManager.getConnection(URL, "backend", "backend");
                Statement st = con.createStatement()) {
            st.executeUpdate("CREATE SCHEMA " + schema);
        }
        ch = new ConnectionHandler();
        ch.setUrl(URL + "?currentSchema=" + schema);
        ch.setLoginName("backend");
        ch.setPassword("backend");
        ch.connectToDatabase();
        DatabaseProperties.createPropertyTable(ch);
        props = new DatabaseProperties(ch, false);
        // Lowercase names match how PostgreSQL stores unquoted identifiers, so lookups by mols
        // find the table.
        TableInfo.createTable(ch, TableInfoTest.options("mols", 2), null);
        for (String s : new String[] {"CCO", "OCC", "c1ccccc1"}) {
            TableInfoTest.insert(ch.getConnection(), "mols", s);
        }
        UpdateHandler.recalculateTable(ch, "mols", false, null, null, null, null);
    }

    @AfterEach
    void tearDown() throws Exception {
        try (Statement st = ch.getConnection().createStatement()) {
            // CASCADE removes every table and index the test created in the schema.
            st.executeUpdate("DROP SCHEMA " + schema + " CASCADE");
        }
        ch.close();
    }

    @Test
    void tablesCarryTheirSchema() throws Exception {
        assertEquals(schema + ".mols", TableInfo.getTableNameWithSchema(ch.getConnection(), "mols"));
        assertEquals(schema, TableInfo.getPgSchemaName(ch.getConnection(), "mols"));
        assertEquals(java.util.Arrays.asList(schema + ".mols"), props.getStructureTableNames());
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "mols_ul"));
        // A freshly created table leaves the Updater nothing to do.
        assertNull(new Updater(ch).getNextUpdateInfo());
    }

    @Test
    void preRegenerationIsAppliedByTheUpdater() throws Exception {
        String table = schema + ".mols";
        props.setTableProperty("mols", "version", "100");
        // Adds note properties until the table holds 22 in all, however many setUp created.
        for (int i = 0; props.getTableProperties("mols").size() < 22; i++) {
            props.setTableProperty("mols", "note" + i, "x");
        }
        PreRegeneration pr = new PreRegeneration(ch);
        assertTrue(PreRegeneration.isSupportedDB(ch));
        // The temp table starts NOT_READY and records the current table version, not the 100 set
        // above.
        pr.createTempTable(table, 2);
        assertEquals(PreRegeneration.VALUE_STATUS_NOT_READY, pr.getStatus(table));
        assertEquals(Integer.toString(VersionInfo.getJChemTableVersion()), pr.getVersion(table));
        assertTrue(pr.isValid(table));
        // Twenty more properties make the pre-regeneration invalid, and deleting them makes it
        // valid again.
        for (int i = 0; i < 20; i++) {
            props.setTableProperty("mols", "extra" + i, "x");
        }
        assertFalse(pr.isValid(table));
        for (int i = 0; i < 20; i++) {
            props.deleteTableProperty("mols", "extra" + i);
        }
        assertTrue(pr.isValid(table));

        // After this pass the status is READY, the type is the 2 given to createTempTable, and the
        // temp table holds the three rows that existed at that point.
        assertTrue(UpdateHandler.recalculateWithoutCTColumns(ch, table, false, null, null, null, 1));
        assertEquals(PreRegeneration.VALUE_STATUS_READY, pr.getStatus(table));
        assertEquals(2, pr.getPreRegenerationType(table));
        assertEquals(3, DBUtil.getRowCount(ch.getConnection(), PreRegeneration.getTempTableName(table)));
        // A fourth row is added after pre-regeneration and every cd_smiles is cleared, so the
        // Updater's work shows in every row.
        TableInfoTest.insert(ch.getConnection(), "mols", "CCN");
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("UPDATE mols SET cd_smiles = NULL");
        }

        Updater updater = new Updater(ch);
        Updater.UpdateInfo ui = updater.getNextUpdateInfo();
        assertEquals("Applying precalculated data", ui.processingMessage);
        // Applying the data drops the temp table and clears its recorded version, leaving no
        // further update.
        updater.performCurrentUpdate(null);
        assertNull(new Updater(ch).getNextUpdateInfo());
        assertFalse(TableUtil.isTableExists(ch.getConnection(), PreRegeneration.getTempTableName(table)));
        assertNull(pr.getVersion(table));
        try (Statement st = ch.getConnection().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT cd_smiles FROM mols ORDER BY cd_id");
            for (String smiles : new String[] {"CCO", "CCO", "c1ccccc1", "CCN"}) {
                assertTrue(rs.next());
                // Only non-null is checked; the expected SMILES serves as the assertion message.
                assertNotNull(rs.getString(1), smiles);
            }
        }
    }

    @Test
    void updaterStep1GivesUnqualifiedTablePropertiesTheirSchema() throws Exception {
        try (Statement st = ch.getConnection().createStatement()) {
            // Rewrites the property keys from table.<schema>.mols. to table.mols., so the
            // structure table is listed without its schema.
            st.executeUpdate("UPDATE jchemproperties SET prop_name = REPLACE(prop_name, 'table." + schema
                    + ".mols.', 'table.mols.')");
        }
        assertEquals(java.util.Arrays.asList("mols"), props.getStructureTableNames());
        Updater updater = new Updater(ch);
        Updater.UpdateInfo ui = updater.getNextUpdateInfo();
        assertNotNull(ui);
        // The step adds the schema prefix back and leaves autocommit on, and the table type can
        // still be read under the unqualified name.
        assertEquals("Schema-prefixes have been added successfully", updater.performCurrentUpdate(null));
        assertTrue(ch.getConnection().getAutoCommit());
        assertEquals(java.util.Arrays.asList(schema + ".mols"), props.getStructureTableNames());
        assertEquals("2", props.getTableProperty("mols", "tableType"));
        assertNull(new Updater(ch).getNextUpdateInfo());
    }
}
