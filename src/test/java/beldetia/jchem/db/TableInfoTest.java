/*
 * Tests creating, describing and deleting structure tables on an in-memory Derby database that has
 * a property table. createTable checks the options, then builds the table, its log table and its
 * indexes, and records the settings as table properties. A failure part way through leaves none of
 * these behind. The tests then read table metadata back through TableInfo, covering field mapping
 * for import and export, standardizer settings, validity timestamps and the per-column scripts of
 * each CdTableField. The static insert and options helpers are shared with the other tests in this
 * package.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.sss.search.options.TautomerTransformationMode;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TableInfoTest {

    /**
     * Each test gets a new numbered in-memory database from Derby.withPropertyTable, so created
     * tables never carry over.
     */
    private ConnectionHandler ch;
    private Connection con;
    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withPropertyTable();
        con = ch.getConnection();
        props = new DatabaseProperties(ch, false);
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    /**
     * Stores the structure text as UTF-8 bytes, with zeroes for hash, fingerprints and tautomer
     * hash, so rows need a regeneration before searches or descriptors see real values. cd_id is
     * left to the database, which numbers rows consecutively.
     */
    static void insert(Connection con, String table, String structure) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (cd_structure, cd_hash,"
                + " cd_timestamp, cd_fp1, cd_fp2, cd_fp3, cd_fp4, cd_taut_hash)"
                + " VALUES (?, 0, CURRENT_TIMESTAMP, 0, 0, 0, 0, 0)")) {
            ps.setBytes(1, structure.getBytes(StandardCharsets.UTF_8));
            ps.executeUpdate();
        }
    }

    /**
     * The padded name tests that createTable trims it. Fingerprint length 4 gives 128 bits (4 ×
     * 32), stored in columns cd_fp1 to cd_fp4, and 2 and 5 are recorded as numberOfOnes and
     * numberOfEdges.
     */
    static StructureTableOptions options(String name, int type) {
        StructureTableOptions options = new StructureTableOptions(" " + name + " ", type);
        options.setFingerprint(4, 2, 5);
        return options;
    }

    /**
     * Derby reports unquoted names in uppercase, so callers pass table names such as MOLS_UL or T.
     */
    private List<String> indexes(String table) throws SQLException {
        ResultSet rs = con.getMetaData().getIndexInfo(null, null, table, false, false);
        List<String> names = new java.util.ArrayList<String>();
        while (rs.next()) {
            names.add(rs.getString("INDEX_NAME"));
        }
        return names;
    }

    @Test
    void createsAMoleculeTableWithItsLogTableIndexesAndProperties() throws Exception {
        StructureTableOptions options = options("MOLS", 2);
        options.setDuplicateFiltering(true);
        options.setCacheUpdaterType(CacheUpdaterType.LOG_TABLE);
        options.setTautomerEqualityMode(TautomerTransformationMode.GENERIC);
        TableInfo.createTable(ch, options, null);
        // The name was passed padded with spaces and comes back trimmed.
        assertEquals("MOLS", options.getName());

        assertTrue(TableUtil.isTableExists(con, "MOLS"));
        assertTrue(TableInfo.hasLogTable(ch, "MOLS"));
        assertEquals(Arrays.asList("update_id", "update_info", "cache_id"), TableInfo.getLogTableColumns(ch, "MOLS"));
        // The log table gets the MOLS_CX index and the main table gets four named indexes;
        // JChemProperties_CR is created as well.
        assertTrue(indexes("MOLS_UL").contains("MOLS_CX"));
        assertTrue(indexes("MOLS").containsAll(Arrays.asList("MOLS_HX", "MOLS_FX", "MOLS_PX", "MOLS_THX")));
        assertTrue(TableUtil.isTableExists(con, "JChemProperties_CR"));

        Map<String, String> p = props.getTableProperties("MOLS");
        assertEquals("2", p.get("tableType"));
        assertEquals("true", p.get("duplicateFiltering"));
        // Tautomer duplicate filtering stays false even with generic tautomer equality set, and
        // fingerprint length 4 is stored as 128 bits.
        assertEquals("false", p.get("tautomerDuplicateFiltering"));
        assertEquals("128", p.get("fingerprint.numberOfBits"));
        assertEquals("2", p.get("fingerprint.numberOfOnes"));
        assertEquals("5", p.get("fingerprint.numberOfEdges"));
        assertEquals("LOG_TABLE", p.get("cacheUpdaterType"));
        assertEquals("generic", p.get("tautomerEqualityMode"));
        // All three version properties start at the current table version.
        String current = Integer.toString(VersionInfo.getJChemTableVersion());
        assertEquals(current, p.get("version"));
        assertEquals(current, p.get("ctVersion"));
        assertEquals(current, p.get("mdVersion"));
        assertEquals(VersionInfo.getVersion(), TableInfo.getJChemVersion(ch, "MOLS"));
        assertEquals(VersionInfo.getJChemTableVersion(), TableInfo.getTableVersion(ch, "MOLS"));
        assertEquals(Arrays.asList("MOLS"), props.getStructureTableNames());

        insert(con, "MOLS", "CCO");
        insert(con, "MOLS", "CCN");
        try (Statement st = con.createStatement()) {
            // New rows start with cd_pre_calculated 0 and take consecutive cd_id values.
            ResultSet rs = st.executeQuery("SELECT cd_id, cd_pre_calculated FROM MOLS ORDER BY cd_id");
            assertTrue(rs.next());
            int first = rs.getInt(1);
            assertEquals(0, rs.getInt(2));
            assertTrue(rs.next());
            assertEquals(first + 1, rs.getInt(1));
        }
    }

    @Test
    void createsReactionAndQueryTables() throws Exception {
        StructureTableOptions reactions = options("RXNS", 1);
        // Reaction tables need a longer fingerprint: length 16 is accepted and adds cd_fp16, while
        // the default 4 is refused in refusesBadOptionsBeforeAnySql.
        reactions.setFingerprint(16, 2, 5);
        TableInfo.createTable(ch, reactions, null);
        assertTrue(TableInfo.containsColumn(ch, "RXNS", "cd_fp16"));
        assertEquals(1, props.getTableType("RXNS"));

        // Query tables (type 4) carry cd_smarts instead of cd_smiles. The type-aware
        // containsColumn also checks the column's SQL type.
        TableInfo.createTable(ch, options("QUERIES", 4), null);
        assertTrue(TableInfo.containsColumn(ch, "QUERIES", "cd_smarts"));
        assertFalse(TableInfo.containsColumn(ch, "QUERIES", "cd_smiles"));
        assertTrue(TableInfo.containsColumn(ch, "QUERIES", "cd_smarts", "VARCHAR"));
        assertFalse(TableInfo.containsColumn(ch, "QUERIES", "cd_smarts", "INTEGER"));
    }

    @Test
    void refusesBadOptionsBeforeAnySql() throws Exception {
        StructureTableOptions reactions = options("RXNS", 1);
        assertThrows(IllegalArgumentException.class, () -> TableInfo.createTable(ch, reactions, null));
        StructureTableOptions noOnes = options("MOLS", 2);
        noOnes.setFingerprint(4, 0, 5);
        assertThrows(IllegalArgumentException.class, () -> TableInfo.createTable(ch, noOnes, null));
        // Neither refusal left a table or log table behind, so the checks ran before any SQL.
        assertFalse(TableUtil.isTableExists(con, "RXNS"));
        assertFalse(TableUtil.isTableExists(con, "MOLS"));
        assertFalse(TableUtil.isTableExists(con, "MOLS_UL"));
    }

    @Test
    void aFailureAfterTheCreateDropsTheHalfBuiltTable() throws Exception {
        // An index named MOLS_fx on another table takes the name createTable wants for MOLS, since
        // Derby uppercases both, so creation fails after the table already exists.
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE other (x INTEGER)");
            st.executeUpdate("CREATE INDEX MOLS_fx ON other (x)");
        }
        assertThrows(RuntimeException.class, () -> TableInfo.createTable(ch, options("MOLS", 2), null));
        // The failure surfaces as a RuntimeException, and the table, log table and properties are
        // all removed again.
        assertFalse(TableUtil.isTableExists(con, "MOLS"));
        assertFalse(TableUtil.isTableExists(con, "MOLS_UL"));
        assertTrue(props.getTableProperties("MOLS").isEmpty());
    }

    @Test
    void deleteTableRemovesTheTableItsLogTableAndProperties() throws Exception {
        TableInfo.createTable(ch, options("MOLS", 2), null);
        TableInfo.createTable(ch, options("KEEP", 2), null);
        // Deleting MOLS leaves KEEP and its registration in place.
        TableInfo.deleteTable(ch, "MOLS");
        assertFalse(TableUtil.isTableExists(con, "MOLS"));
        assertFalse(TableUtil.isTableExists(con, "MOLS_UL"));
        assertTrue(props.getTableProperties("MOLS").isEmpty());
        assertEquals(Arrays.asList("KEEP"), props.getStructureTableNames());
    }

    @Test
    void describesTheColumnsOfATable() throws Exception {
        StructureTableOptions options = options("MOLS", 2);
        // Extra columns appear in TableInfo under the uppercase names NAME and LOGP.
        options.setExtraColumnDefinitions("name VARCHAR(50), logp DOUBLE");
        TableInfo.createTable(ch, options, null);
        insert(con, "MOLS", "CCO");

        TableInfo info = TableInfo.getTableInfo(ch, new Properties(), "MOLS");
        assertEquals("CD_ID", info.getIdField().getName());
        assertEquals("CD_STRUCTURE", info.getStructureField().getName());
        assertEquals("CD_SMILES", info.getSmilesField().getName());
        assertEquals("CD_FORMULA", info.getFormulaField().getName());
        assertEquals("CD_SORTABLE_FORMULA", info.getSortableFormulaField().getName());
        assertEquals("CD_MOLWEIGHT", info.getMolWeightField().getName());
        assertEquals("CD_HASH", info.getHashField().getName());
        assertEquals("CD_FLAGS", info.getFlagsField().getName());
        assertEquals("CD_TIMESTAMP", info.getDateField().getName());
        assertTrue(info.getFieldByName("cd_fp2").isFingerprint());
        assertNull(info.getFieldByName("nothing"));

        // The key import.ConnectFields.Field.LOGP maps LOGP to the input field LogP value. NAME
        // matches its input by name, computed columns get bracketed labels, and the input field
        // other stays unmatched.
        Properties settings = new Properties();
        settings.setProperty("import.ConnectFields.Field.LOGP", "LogP value");
        info.autoConnectFieldsForImport(Arrays.asList("name", "LogP value", "other"), settings);
        assertEquals("[Structure]", info.getStructureField().getOtherName());
        assertEquals("[Auto incrementing]", info.getIdField().getOtherName());
        assertEquals("name", info.getFieldByName("NAME").getOtherName());
        assertEquals("LogP value", info.getFieldByName("LOGP").getOtherName());
        assertEquals("[Tautomer hash code]", info.getFieldByName("CD_TAUT_HASH").getOtherName());
        assertEquals("[Fingerprint]", info.getFieldByName("CD_FP1").getOtherName());
        assertSame(info.getFieldByName("LOGP"), info.getFieldByOtherName("LogP value"));
        assertNull(info.getFieldByOtherName("no such field"));

        info.connectFieldsForImport(Arrays.asList("name"), new Properties(), false);
        assertEquals("[Not connected]", info.getFieldByName("NAME").getOtherName());
        info.autoConnectFieldsForExport();
        assertEquals("NAME", info.getFieldByName("NAME").getOtherName());
        // removeMolNameField returns the column it took as the molecule name, here NAME.
        assertEquals("NAME", info.removeMolNameField());

        // Selecting logp and cd_id keeps three fields, because the structure field is kept as
        // well.
        info.selectFields("logp cd_id");
        assertEquals(3, info.size());
        assertNotNull(info.getFieldByName("CD_STRUCTURE"));
        TableInfo all = TableInfo.getTableInfo(ch, new Properties(), "MOLS");
        // selectDefaults(0) keeps the id, the structure and the user columns, in that order.
        all.selectDefaults(0);
        assertEquals(Arrays.asList("CD_ID", "CD_STRUCTURE", "NAME", "LOGP"), names(all));

        // Each UI entry is a map with name and value. Index 1 is the structure as text, and an
        // unset column reads as the string null.
        List<Map<String, String>> row = TableInfo.getRowDataForUi(ch, "MOLS", 1);
        assertEquals("CD_STRUCTURE", row.get(1).get("name"));
        assertEquals("CCO", row.get(1).get("value"));
        assertEquals("null", row.get(row.size() - 3).get("value"));
        // Only cd_id 1 exists, so asking for row 2 throws SQLException.
        assertThrows(SQLException.class, () -> TableInfo.getRowDataForUi(ch, "MOLS", 2));
    }

    private static List<String> names(TableInfo info) {
        List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < info.size(); i++) {
            names.add(info.fieldAt(i).getName());
        }
        return names;
    }

    @Test
    void tableSettingsAndTimestamps() throws Exception {
        StructureTableOptions options = options("MOLS", 2);
        // A two-line standardizer config yields two actions, and absolute stereo is turned off for
        // MOLS only.
        options.setStandardizerConfig("stripsalts\naromatize");
        options.setAbsoluteStereo(false);
        TableInfo.createTable(ch, options, null);
        TableInfo.createTable(ch, options("PLAIN", 2), null);

        assertEquals("stripsalts\naromatize", TableInfo.getStandardizerConfig(ch, "MOLS"));
        assertEquals(2, TableInfo.getStandardizer(ch, "MOLS").getConfiguration().getActions().size());
        // Without a config the stored property is null, but getStandardizer falls back to
        // DEFAULT_STANDARDIZER_CONFIG.
        assertNull(TableInfo.getStandardizerConfig(ch, "PLAIN"));
        assertEquals(TableInfo.DEFAULT_STANDARDIZER_CONFIG,
                TableInfo.getStandardizer(ch, "PLAIN").getConfiguration().getConfigText());
        // One standardizer is built per thread, each a separate instance with the same two
        // actions.
        Standardizer[] threads = TableInfo.getStandardizers(props, "MOLS", 2);
        assertEquals(2, threads[1].getConfiguration().getActions().size());
        assertNotSame(threads[0], threads[1]);
        assertFalse(TableInfo.isAbsoluteStereo(ch, "MOLS"));
        assertTrue(TableInfo.isAbsoluteStereo(ch, "PLAIN"));

        // Removing duplicateFiltering fails the required-property check, and
        // ensureRequiredGeneralProperties writes it back as false.
        props.deleteTableProperty("PLAIN", "duplicateFiltering");
        assertFalse(TableInfo.checkRequiredGeneralProperties(ch, false, "PLAIN"));
        TableInfo.ensureRequiredGeneralProperties(ch, false, "PLAIN");
        assertTrue(TableInfo.checkRequiredGeneralProperties(ch, false, "PLAIN"));
        assertEquals("false", props.getTableProperty("PLAIN", "duplicateFiltering"));

        // Resetting the validity timestamp stores a new value. The reset value compares equal to
        // itself when read again, but not to the old one.
        String before = TableInfo.getTableValidityTimestamp(props, "MOLS");
        assertNotNull(before);
        TableInfo.resetTableValidityTimestamp(props, "MOLS");
        String after = TableInfo.getTableValidityTimestamp(props, "MOLS");
        assertNotEquals(before, after);
        assertTrue(TableInfo.isEqualTimeStamp(after, TableInfo.getTableValidityTimestamp(props, "MOLS")));
        assertFalse(TableInfo.isEqualTimeStamp(before, after));

        // On Derby no schema is added, an APP. prefix is stripped, and there is no PostgreSQL
        // schema.
        assertEquals("MOLS", TableInfo.getTableNameWithSchema(con, "MOLS"));
        assertEquals("MOLS", TableInfo.getTableNameWithoutSchema("APP.MOLS"));
        assertNull(TableInfo.getPgSchemaName(con, "MOLS"));
    }

    @Test
    void cdTableFieldScriptsRunOnDerby() throws Exception {
        // Every CdTableField's alter, index and create-table scripts are run with the value 9. The
        // parameter map is shared between getCreateIndexScript and executeSql.
        TypeConverter tc = new TypeConverter(con);
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE t (x INTEGER)");
            st.executeUpdate("INSERT INTO t VALUES (1)");
            for (CdTableField field : CdTableField.values()) {
                CdTableFieldHandler handler = new CdTableFieldHandler(field);
                st.executeUpdate("ALTER TABLE t ADD " + handler.getAlterTableScript(tc, 9));
                Map<String, String> parameters = new HashMap<String, String>();
                TableInfo.executeSql(con, handler.getCreateIndexScript("t", 9, parameters), parameters);
                st.executeUpdate("CREATE TABLE c_" + field.getFieldName() + " ("
                        + handler.getCreateTableScript(tc, 9) + ")");
                assertTrue(TableInfo.containsColumn(ch, "t", field.getFieldName()));
                assertTrue(FieldInfo.isReservedColumnName(field.getFieldName()));
            }
            // The row inserted before the columns were added reads 0 in cd_taut_hash.
            ResultSet rs = st.executeQuery("SELECT cd_taut_hash FROM t");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
        // Index names are the table name plus a suffix, so table t gets T_THX.
        assertTrue(indexes("T").contains("T_THX"));
        // Fingerprint columns beyond cd_fp4, such as cd_fp12, count as reserved, while an ordinary
        // name such as logp does not.
        assertTrue(FieldInfo.isReservedColumnName("cd_fp12"));
        assertFalse(FieldInfo.isReservedColumnName("logp"));
    }
}
