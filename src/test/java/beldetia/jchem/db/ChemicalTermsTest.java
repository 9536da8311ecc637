/*
 * Covers columns of a structure table whose values are computed from chemical-term expressions.
 * setUp creates MOLS in Derby with extra weight, formula and atoms columns, binds weight to mass()
 * at creation, and inserts ethanol as row 1 and benzene as row 2. The tests save and delete
 * expressions through TableInfo and DatabaseProperties, recalculate the columns, and write
 * computed values either into MOLS or into a separate table.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChemicalTermsTest {

    private ConnectionHandler ch;
    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withPropertyTable();
        props = new DatabaseProperties(ch, false);
        StructureTableOptions options = TableInfoTest.options("MOLS", 2);
        options.setExtraColumnDefinitions("weight DOUBLE, formula VARCHAR(50), atoms INTEGER");
        Map<String, String> config = new LinkedHashMap<String, String>();
        config.put("weight", "mass()");
        options.setChemTermColsConfig(config);
        TableInfo.createTable(ch, options, null);
        TableInfoTest.insert(ch.getConnection(), "MOLS", "CCO");
        TableInfoTest.insert(ch.getConnection(), "MOLS", "c1ccccc1");
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    /**
     * Builds a single-entry map, so each save call adds one column's expression.
     */
    private Map<String, String> config(String column, String expression) {
        return Map.of(column, expression);
    }

    @Test
    void expressionsAreTestedOnMethaneAndStoredUnderTheUpperCasedColumn() throws Exception {
        // The column configured as weight is stored and looked up as WEIGHT. Saving formula adds
        // to the set instead of replacing it, and the sort makes the check independent of order.
        assertEquals("mass()", props.getChemTermForColumn("MOLS", "WEIGHT"));
        TableInfo.saveChemTermColNamesAndExprs(ch, props, "MOLS", config("formula", "formula()"));
        assertArrayEquals(new String[] {"FORMULA", "WEIGHT"},
                java.util.Arrays.stream(props.getChemTermColumns("MOLS")).sorted().toArray());
        assertTrue(props.isChemTermColumnDefined());
        assertTrue(TableInfo.getTableInfo(ch, new java.util.Properties(), "MOLS").getFieldByName("WEIGHT")
                .isChemTermBased());

        // A syntax error in the expression is refused with a message containing Error while
        // testing. A column absent from the table and the reserved cd_hash column are refused too,
        // and nothing is stored for ATOMS after the failure.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TableInfo.saveChemTermColNamesAndExprs(ch,
                props, "MOLS", config("atoms", "mass() +"))).getMessage().contains("Error while testing"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TableInfo.saveChemTermColNamesAndExprs(ch,
                props, "MOLS", config("nothing", "mass()"))).getMessage().contains("does not seem to exist"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TableInfo.saveChemTermColNamesAndExprs(ch,
                props, "MOLS", config("cd_hash", "mass()"))).getMessage().contains("reserved"));
        assertNull(props.getChemTermForColumn("MOLS", "ATOMS"));

        // Deleting the last expression leaves no chemical-term column defined at all.
        props.deleteChemTermForColumn("MOLS", "FORMULA");
        assertArrayEquals(new String[] {"WEIGHT"}, props.getChemTermColumns("MOLS"));
        props.deleteChemTermForColumn("MOLS", "WEIGHT");
        assertFalse(props.isChemTermColumnDefined());
    }

    @Test
    void columnsAreComputedForEveryRow() throws Exception {
        // atomCount() * 2 gives 6 for ethanol and 12 for benzene, so atomCount() counts 3 and 6
        // here. Ethanol's weight comes out at 46.07 within 0.01.
        TableInfo.saveChemTermColNamesAndExprs(ch, props, "MOLS", config("atoms", "atomCount() * 2"));
        assertTrue(UpdateHandler.recalculateCTColumns(ch, "MOLS", props.getChemTermColumns("MOLS"), null));
        try (Statement st = ch.getConnection().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT weight, atoms, cd_smiles FROM MOLS ORDER BY cd_id");
            assertTrue(rs.next());
            assertEquals(46.07, rs.getDouble(1), 0.01);
            assertEquals(6, rs.getInt(2));
            // recalculateCTColumns fills only the chemical-term columns, so cd_smiles stays null.
            // It is filled only by recalculateTable, which writes CCO and the C2H6O formula for
            // row 1.
            assertNull(rs.getString(3));
            assertTrue(rs.next());
            assertEquals(12, rs.getInt(2));
        }
        TableInfo.saveChemTermColNamesAndExprs(ch, props, "MOLS", config("formula", "formula()"));
        assertTrue(UpdateHandler.recalculateTable(ch, "MOLS", false, null, null, null, null));
        try (Statement st = ch.getConnection().createStatement()) {
            ResultSet rs = st.executeQuery("SELECT formula, cd_smiles FROM MOLS ORDER BY cd_id");
            assertTrue(rs.next());
            assertEquals("C2H6O", rs.getString(1));
            assertEquals("CCO", rs.getString(2));
        }
    }

    @Test
    void ctColumnsUpdaterWritesRowsInPlaceOrIntoTheTemporaryTable() throws Exception {
        // The three-argument updater writes into MOLS itself: 1.5 for WEIGHT and null for ATOMS on
        // row 1. The four-argument form writes row 2's ATOMS into MOLS_PR, which the test creates
        // first. It also marks row 2 of MOLS with cd_pre_calculated 1, while row 1 stays 0.
        new CTColumnsUpdater(ch, "MOLS", new String[] {"WEIGHT", "ATOMS"}).updateRow(1, new Object[] {1.5, null});
        try (Statement st = ch.getConnection().createStatement()) {
            st.executeUpdate("CREATE TABLE MOLS_PR (cd_id INTEGER PRIMARY KEY, atoms INTEGER)");
            new CTColumnsUpdater(ch, "MOLS_PR", new String[] {"ATOMS"}, 1).updateRow(2, new Object[] {7});
            ResultSet rs = st.executeQuery("SELECT weight, atoms, cd_pre_calculated FROM MOLS ORDER BY cd_id");
            assertTrue(rs.next());
            assertEquals(1.5, rs.getDouble(1));
            assertNull(rs.getObject(2));
            assertEquals(0, rs.getInt(3));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(3));
            rs = st.executeQuery("SELECT cd_id, atoms FROM MOLS_PR");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals(7, rs.getInt(2));
        }
    }
}
