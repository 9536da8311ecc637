/*
 * Tests descriptor tables attached to a structure table in an in-memory Derby database. Each test
 * starts from MOLS with three regenerated structures and a CF descriptor named FP, whose table
 * MOLS_FP exists but is still empty. The data helper reads one row's md_data straight from
 * MOLS_FP, so assertions see what regeneration actually stored. The tests cover descriptor
 * metadata, incremental regeneration and its failures, full regeneration through MDRegenerator and
 * the Updater, descriptor properties, and the descriptor tables of Markush tables.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DescriptorTablesTest {

    /**
     * setUp recreates these for every test and tearDown closes them, and each Derby.withMolecules
     * call opens a new numbered in-memory database, so no rows carry over between tests.
     */
    private ConnectionHandler ch;
    private DatabaseProperties props;
    private MDTableHandler handler;

    @BeforeEach
    void setUp() throws Exception {
        // The three structures get cd_id 1, 2 and 3 in insertion order, and the data lookups below
        // rely on those ids.
        ch = Derby.withMolecules("CCO", "c1ccccc1", "CCN");
        props = new DatabaseProperties(ch, false);
        handler = new MDTableHandler(ch, "MOLS");
        // FP is created but not filled. The trailing true is read back by getMDUpdateOnInsert, and
        // isMDTableValid stays false until a regeneration runs.
        handler.createMDTable("FP", "CF", "length=64;depth=4", "a fingerprint", true);
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    /**
     * Returns the stored md_data bytes for one cd_id, or null when MOLS_FP has no row for it or
     * the column is SQL NULL.
     */
    private byte[] data(int id) throws Exception {
        try (Statement st = ch.getConnection().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT md_data FROM MOLS_FP WHERE cd_id = " + id);
            return rs.next() ? rs.getBytes(1) : null;
        }
    }

    @Test
    void descriptorTablesAreMadeDescribedFilledAndDeleted() throws Exception {
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "MOLS_FP"));
        assertArrayEquals(new String[] {"FP"}, handler.getMolecularDescriptors());
        assertArrayEquals(new String[] {"MOLS_FP"}, handler.getMDTables());
        assertEquals("CF", handler.getMDType("FP"));
        assertEquals("length=64;depth=4", handler.getMDSettings("FP"));
        assertEquals("a fingerprint", handler.getMDComment("FP"));
        assertTrue(handler.getMDUpdateOnInsert("FP"));
        handler.setMDConfig("FP", "screen", "x");
        assertEquals("x", handler.getMDConfig("FP", "screen"));
        assertArrayEquals(new String[] {"screen"}, handler.getMDConfigs("FP"));
        handler.deleteMDConfig("FP", "screen");
        assertEquals(0, handler.getMDConfigs("FP").length);
        assertEquals(1, handler.createMDSet(new String[] {"FP"}).size());
        // Descriptor types are looked up by name, and an unknown name is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> handler.createMD("NONE"));

        assertFalse(handler.isMDTableValid("FP"));
        handler.incRegenerateDescriptorTable("FP");
        assertTrue(handler.isMDTableValid("FP"));
        assertTrue(handler.isMDTableValidByAllIDs("FP"));
        // Eight bytes per row follows from length=64 at eight bits per byte.
        assertEquals(8, data(1).length);
        // The new row, id 4, has no descriptor data yet, so both validity checks turn false until
        // the next incremental pass.
        TableInfoTest.insert(ch.getConnection(), "MOLS", "CCCl");
        assertFalse(handler.isMDTableValid("FP"));
        assertFalse(handler.isMDTableValidByAllIDs("FP"));
        handler.incRegenerateDescriptorTable("FP");
        assertTrue(handler.isMDTableValidByAllIDs("FP"));

        handler.deleteMDTable("FP");
        assertFalse(TableUtil.isTableExists(ch.getConnection(), "MOLS_FP"));
        assertEquals(0, handler.getMolecularDescriptors().length);
        // Deleting the only descriptor also clears the database-wide descriptor flag.
        assertFalse(props.isMolecularDescriptorDefined());

        props.setTableProperty("PLAIN", "tableType", "2");
        // PLAIN exists only as a property entry with no physical table, and the constructor
        // refuses it with SQLException.
        assertThrows(java.sql.SQLException.class, () -> new MDTableHandler(ch, "PLAIN"));
    }

    @Test
    void incrementalRegenerationSkipsUnreadableStructuresAndReportsAFailingWriter() throws Exception {
        // Row 4 holds bytes that do not parse as a structure. The incremental pass fills row 3 and
        // leaves row 4 without data instead of failing.
        TableInfoTest.insert(ch.getConnection(), "MOLS", "not a structure");
        handler.incRegenerateDescriptorTable("FP");
        assertEquals(8, data(3).length);
        assertNull(data(4));

        TableInfoTest.insert(ch.getConnection(), "MOLS", "CCCl");
        // The CF descriptor rejects length=33 (see descriptorsAndTheirSettings), so the pass over
        // new row 5 throws and writes nothing for that row.
        props.setMDTableProperty("MOLS", "FP", MDTableHandler.MD_PROPERTY_SETTINGS, "length=33");
        assertThrows(java.sql.SQLException.class, () -> handler.incRegenerateDescriptorTable("FP"));
        assertNull(data(5));
    }

    @Test
    void descriptorsAndTheirSettings() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> MolecularDescriptor.newInstance("XYZ"));
        MolecularDescriptor fp = MolecularDescriptor.newInstance("CF");
        // With null parameters the descriptor uses its defaults, which give 64 entries for
        // ethanol.
        fp.setParameters(null);
        assertEquals(64, fp.generate(beldetia.formats.MolImporter.importMol("CCO")).length);
        assertThrows(IllegalArgumentException.class, () -> fp.setParameters("length=33"));
        assertThrows(MDParametersException.class, () -> new MarkushDescriptorParameters("depth=x"));
        assertNotNull(new MarkushDescriptorParameters("length=128;depth=5").getDescriptor());
    }

    @Test
    void regenerationRecomputesEveryRowAndStoresTheVersion() throws Exception {
        // No regeneration has run since setUp created FP, so row 1 has no data yet.
        assertNull(data(1));
        // With mdVersion at 100, regenerating one named descriptor fills its rows but leaves the
        // table version unchanged, as the next asserts show.
        props.setTableProperty("MOLS", "mdVersion", "100");
        new MDRegenerator(ch).run("MOLS", "FP");
        assertEquals(8, data(3).length);
        assertEquals("100", props.getTableProperty("MOLS", "mdVersion"));
        // Cutting row 2 down to one byte shows that run("MOLS") recomputes every row, not only
        // rows without data, and then records the current table version.
        try (java.sql.PreparedStatement ps = ch.getConnection().prepareStatement(
                "UPDATE MOLS_FP SET md_data = ? WHERE cd_id = 2")) {
            ps.setBytes(1, new byte[1]);
            ps.executeUpdate();
        }
        new MDRegenerator(ch).run("MOLS");
        assertEquals(8, data(2).length);
        assertEquals(Integer.toString(VersionInfo.getJChemTableVersion()), props.getTableProperty("MOLS", "mdVersion"));
        // With no arguments the regenerator goes over every table; here it only has to finish
        // without error.
        new MDRegenerator(ch).run();

        // Resetting the version makes MOLS need regeneration type 3 again. The Updater picks that
        // up, and once it has run there is nothing left to do.
        props.setTableProperty("MOLS", "mdVersion", "100");
        assertEquals(java.util.Arrays.asList("MOLS"), RegenerationChecker.getTablesToRegenerate(ch, 3, null));
        Updater updater = new Updater(ch);
        Updater.UpdateInfo ui = updater.getNextUpdateInfo();
        assertEquals(3, ui.regenerationType);
        updater.performCurrentUpdate(null);
        assertNull(new Updater(ch).getNextUpdateInfo());
        assertTrue(UpdateHandler.recalculateMDTables(ch, "MOLS", null));
    }

    @Test
    void descriptorProperties() throws Exception {
        // Descriptor properties are stored under keys of the form
        // table.<table>.MD.<descriptor>.<name>, as the getMdProperties lookup shows.
        props.setMDTableProperty("MOLS", "FP", "Extra", "1");
        assertEquals("1", props.getMDTableProperty("MOLS", "FP", "Extra"));
        assertEquals("1", props.getMdProperties("MOLS", "FP").getProperty("table.MOLS.MD.FP.Extra"));
        props.deleteMDTableProperty("MOLS", "FP", "Extra");
        assertNull(props.getMDTableProperty("MOLS", "FP", "Extra"));
        assertArrayEquals(new String[] {"FP"}, props.getMolecularDescriptors("MOLS"));
        assertArrayEquals(new String[] {"FP"}, props.getMolecularDescriptorNames("MOLS"));
        assertTrue(props.isMolecularDescriptorDefined());
        assertEquals(0, props.getMDConfigs("MOLS", "FP").length);
    }

    @Test
    void markushTablesHaveTheirDescriptorTables() throws Exception {
        // Table type 3 adds the cd_markush column and the MARKUSH_MFP descriptor table.
        TableInfo.createTable(ch, TableInfoTest.options("MARKUSH", 3), null);
        assertTrue(TableInfo.containsColumn(ch, "MARKUSH", "cd_markush"));
        assertTrue(MarkushTableInfo.checkMarkushDescriptorTables(ch, "MARKUSH"));
        assertTrue(TableUtil.isTableExists(ch.getConnection(), "MARKUSH_MFP"));
        try (Statement st = ch.getConnection().createStatement()) {
            // Dropping the descriptor table makes the check fail, and the Updater's next step
            // creates it again.
            st.executeUpdate("DROP TABLE MARKUSH_MFP");
        }
        assertFalse(MarkushTableInfo.checkMarkushDescriptorTables(ch, "MARKUSH"));
        Updater updater = new Updater(ch);
        assertNotNull(updater.getNextUpdateInfo());
        updater.performCurrentUpdate(null);
        assertTrue(MarkushTableInfo.checkMarkushDescriptorTables(ch, "MARKUSH"));
        // Deleting the Markush table removes its descriptor table with it.
        TableInfo.deleteTable(ch, "MARKUSH");
        assertFalse(TableUtil.isTableExists(ch.getConnection(), "MARKUSH_MFP"));
    }
}
