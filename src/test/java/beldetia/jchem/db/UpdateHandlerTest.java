/*
 * Tests how a structure table's derived columns are rebuilt from its stored structures. Each test
 * starts from a table MOLS holding six raw structures, with its stored version set to 100 so that
 * the regeneration checker reports it as out of date. After recalculateTable runs, the rows are
 * read back in cd_id order. The tests then check formula, weight, hash and fingerprint values,
 * which inputs share hashes, and the stored version and validity timestamp. Other tests cover a
 * type 4 table, the fingerprint's ones setting, and a writer cancelled before the run.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateHandlerTest {

    private ConnectionHandler ch;
    private DatabaseProperties props;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withPropertyTable();
        props = new DatabaseProperties(ch, false);
        // Only the structure column is filled by the insert helper; every derived column starts
        // empty until a recalculation runs.
        TableInfo.createTable(ch, TableInfoTest.options("MOLS", 2), null);
        for (String s : new String[] {"OCC", "CCO", "O=C1C=CC=CN1", "OC1=NC=CC=C1", "c1ccccc1", "C1CC(("}) {
            TableInfoTest.insert(ch.getConnection(), "MOLS", s);
        }
        // Rewinding the version below the current table version is what makes
        // getTablesToRegenerate report MOLS at the start of the first test.
        props.setTableProperty("MOLS", "version", "100");
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    private ResultSet rows() throws Exception {
        Statement st = ch.getConnection().createStatement();
        return st.executeQuery("SELECT cd_smiles, cd_formula, cd_sortable_formula, cd_molweight, cd_hash,"
                + " cd_taut_hash, cd_fp1, cd_fp2, cd_fp3, cd_fp4 FROM MOLS ORDER BY cd_id");
    }

    @Test
    void regenerationComputesEveryColumnFromTheStructure() throws Exception {
        assertEquals(Arrays.asList("MOLS"), RegenerationChecker.getTablesToRegenerate(ch, 2, null));
        // The timestamp is read before the run so the test can show that recalculation changes it.
        String before = TableInfo.getTableValidityTimestamp(props, "MOLS");
        ProgressWriter pw = new ProgressWriter("regenerating", 0, 0);
        assertFalse(UpdateHandler.recalculateTable(ch, "MOLS", false, null, null, null, pw));

        ResultSet rs = rows();
        int[] hash = new int[6];
        int[] tautHash = new int[6];
        // Only the first five rows are checked in this loop; the sixth row is checked on its own
        // after the loop.
        for (int i = 0; i < 5; i++) {
            assertTrue(rs.next());
            hash[i] = rs.getInt("cd_hash");
            tautHash[i] = rs.getInt("cd_taut_hash");
            // The first row was inserted as OCC but is expected to read back as CCO, so cd_smiles
            // holds a rewritten SMILES rather than the input text.
            if (i == 0) {
                assertEquals("C2H6O", rs.getString("cd_formula"));
                assertEquals("C00002H00006O00001", rs.getString("cd_sortable_formula"));
                assertEquals(46.07, rs.getDouble("cd_molweight"), 0.01);
                assertEquals("CCO", rs.getString("cd_smiles"));
                // cd_hash is expected to equal Java's String.hashCode of the stored SMILES, here
                // the hash of "CCO".
                assertEquals(hash[i], rs.getString("cd_smiles").hashCode());
            }
            int bits = 0;
            for (int fp = 1; fp <= 4; fp++) {
                bits += Integer.bitCount(rs.getInt("cd_fp" + fp));
            }
            // At least one of the four fingerprint words must have a bit set for every structure
            // that could be read.
            assertTrue(bits > 0);
        }
        // Rows 0 and 1 are the same molecule written two ways, so their hashes match; rows 2 and 3
        // differ by plain hash but share the tautomer hash.
        assertEquals(hash[0], hash[1]);
        assertNotEquals(hash[2], hash[3]);
        assertEquals(tautHash[2], tautHash[3]);
        assertNotEquals(tautHash[0], tautHash[2]);
        assertTrue(rs.next());
        // The sixth input, the unbalanced ring text, is expected to leave cd_hash at 0.
        assertEquals(0, rs.getInt("cd_hash"));

        assertEquals(Integer.toString(VersionInfo.getJChemTableVersion()), props.getTableProperty("MOLS", "version"));
        assertNotEquals(before, TableInfo.getTableValidityTimestamp(props, "MOLS"));
        assertTrue(RegenerationChecker.getTablesToRegenerate(ch, 2, null).isEmpty());
        // Even after regeneration the column list still contains these derived columns, so this
        // call is not limited to stale columns.
        assertTrue(RegenerationChecker.getColumnsToRegenerate(ch, "MOLS", 2)
                .containsAll(Arrays.asList("cd_smiles", "cd_hash", "cd_fp4", "cd_taut_hash")));
    }

    @Test
    void aQueryStructureTableGetsItsSmartsAndFormula() throws Exception {
        // A table made with type 4 has a cd_smarts column, which recalculation fills with a SMARTS
        // form that has explicit zero charges.
        TableInfo.createTable(ch, TableInfoTest.options("QT", 4), null);
        TableInfoTest.insert(ch.getConnection(), "QT", "CCO");
        assertTrue(UpdateHandler.recalculateTable(ch, "QT", false, null, null, null, null));
        ResultSet rs = ch.getConnection().createStatement().executeQuery("SELECT cd_smarts, cd_formula FROM QT");
        assertTrue(rs.next());
        assertEquals("[C+0]-[C+0]-[O+0]", rs.getString("cd_smarts"));
        assertEquals("C2H6O", rs.getString("cd_formula"));
    }

    @Test
    void eachPathSetsTheTablesNumberOfOnes() throws Exception {
        int[] bits = new int[4];
        for (int ones : new int[] {1, 3}) {
            StructureTableOptions options = TableInfoTest.options("FP" + ones, 2);
            // Only the middle argument changes between the two tables, 1 or 3; the result is
            // collected in bits at that index.
            options.setFingerprint(4, ones, 5);
            TableInfo.createTable(ch, options, null);
            TableInfoTest.insert(ch.getConnection(), "FP" + ones, "c1ccccc1O");
            UpdateHandler.recalculateTable(ch, "FP" + ones, false, null, null, null, null);
            ResultSet rs = ch.getConnection().createStatement().executeQuery("SELECT * FROM FP" + ones);
            assertTrue(rs.next());
            for (int fp = 1; fp <= 4; fp++) {
                bits[ones] += Integer.bitCount(rs.getInt("cd_fp" + fp));
            }
        }
        // Phenol with 3 ones is expected to set more than twice the bits it sets with 1; the array
        // is printed if this fails.
        assertTrue(bits[3] > bits[1] * 2, Arrays.toString(bits));
    }

    @Test
    void aCancelledWriterStopsTheRegeneration() throws Exception {
        ProgressWriter pw = new ProgressWriter("regenerating", 0, 0);
        // Cancelling before the call means no row is processed, so cd_smiles stays null and the
        // version stays at the rewound 100.
        pw.cancel();
        assertFalse(UpdateHandler.recalculateWithoutCTColumns(ch, "MOLS", false, null, null, pw));
        ResultSet rs = rows();
        assertTrue(rs.next());
        assertEquals(null, rs.getString("cd_smiles"));
        assertEquals("100", props.getTableProperty("MOLS", "version"));
    }
}
