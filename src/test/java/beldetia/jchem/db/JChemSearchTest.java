/*
 * Runs structure searches through JChemSearch against an in-memory Derby table MOLS of six
 * regenerated rows: ethanol written two ways (ids 1 and 2), two tautomeric pyridine forms (3 and
 * 4), benzene (5) and ethylamine (6). Each helper call builds a new JChemSearch, so only the
 * database and its cache registration link one search to the next. The expected hits show search
 * type 5 as duplicate search, 2 as substructure search and 6 as superstructure search.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import beldetia.formats.MolImporter;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JChemSearchTest {

    private ConnectionHandler ch;

    @BeforeEach
    void setUp() throws Exception {
        ch = Derby.withMolecules("CCO", "OCC", "O=C1C=CC=CN1", "OC1=NC=CC=C1", "c1ccccc1", "CCN");
    }

    @AfterEach
    void tearDown() throws Exception {
        ch.close();
    }

    /**
     * A tautomer value of 1 lets tautomers match. A non-null filter limits hits to the given cd_id
     * values.
     */
    private int[] search(String query, int type, int tautomer, int[] filter) throws Exception {
        JChemSearchOptions options = new JChemSearchOptions(type);
        options.setTautomerSearch(tautomer);
        return search(query, options, filter);
    }

    private int[] search(String query, JChemSearchOptions options, int[] filter) throws Exception {
        JChemSearch search = new JChemSearch();
        search.setConnectionHandler(ch);
        search.setStructureTable("MOLS");
        search.setSearchOptions(options);
        search.setQueryStructure(MolImporter.importMol(query));
        search.setFilterIDList(filter);
        search.run();
        // Results are cd_id values in ascending order.
        return search.getResults();
    }

    @Test
    void duplicateSearchFindsTheSameStructureOrItsTautomers() throws Exception {
        assertArrayEquals(new int[] {1, 2}, search("C(O)C", 5, 0, null));
        assertArrayEquals(new int[] {3}, search("O=C1C=CC=CN1", 5, 0, null));
        assertArrayEquals(new int[] {3, 4}, search("O=C1C=CC=CN1", 5, 1, null));
        assertArrayEquals(new int[] {1, 2}, search("OCC", 5, 1, null));
        // The filter keeps only id 2. An empty list yields no hits, unlike null, which applies no
        // filter.
        assertArrayEquals(new int[] {2}, search("OCC", 5, 1, new int[] {2, 5}));
        assertArrayEquals(new int[0], search("OCC", 5, 1, new int[0]));
        assertArrayEquals(new int[0], search("CCCl", 5, 0, null));
    }

    @Test
    void substructureAndSuperstructureSearch() throws Exception {
        assertArrayEquals(new int[] {1, 2}, search("CCO", 2, 0, null));
        assertArrayEquals(new int[] {1, 2, 6}, search("CC", 2, 0, null));
        assertArrayEquals(new int[] {5}, search("c1ccccc1", 2, 0, null));
        assertArrayEquals(new int[] {1, 2}, search("CCOC", 6, 0, null));
        // NCCO contains both ethanol and ethylamine, so both forms of ethanol and row 6 match.
        assertArrayEquals(new int[] {1, 2, 6}, search("NCCO", 6, 0, null));
        assertArrayEquals(new int[] {3}, search("O=C1C=CC=CN1", 2, 0, null));
        // Methylpyridone contains row 3. Row 4 is the other tautomer and is not found while
        // tautomer search is off.
        assertArrayEquals(new int[] {3}, search("CC1=CC=CC(=O)N1", 6, 0, null));

        JChemSearchOptions big = new JChemSearchOptions(2);
        // Ethanol weighs about 46.07 and ethylamine about 45.08, so the filter drops row 6 from
        // the three CC hits.
        big.setChemTermsFilter("mass() > 45.5");
        assertArrayEquals(new int[] {1, 2}, search("CC", big, null));
        JChemSearchOptions formula = new JChemSearchOptions(2);
        formula.setFormulaSearch("C2H7N", JChemSearchOptions.FormulaSearchTypes.EXACT);
        assertArrayEquals(new int[] {6}, search("CC", formula, null));
        formula.setFormulaSearch("C2O", JChemSearchOptions.FormulaSearchTypes.SUBFORMULA);
        assertArrayEquals(new int[] {1, 2}, search("CC", formula, null));
    }

    @Test
    void theNextSearchSeesRegeneratedAndLoggedRows() throws Exception {
        assertArrayEquals(new int[] {1, 2}, search("CCO", 5, 0, null));
        // The new ethanol row becomes id 7 and is found once recalculateTable has filled its
        // computed columns.
        TableInfoTest.insert(ch.getConnection(), "MOLS", "C(C)O");
        UpdateHandler.recalculateTable(ch, "MOLS", false, null, null, null, null);
        assertArrayEquals(new int[] {1, 2, 7}, search("CCO", 5, 0, null));

        try (Statement st = ch.getConnection().createStatement()) {
            // Row 8 is copied from row 1 and row 2 is deleted by plain SQL. The two MOLS_UL
            // entries tagged with the last registered cache id tell the next search about both
            // changes, which gives 1, 7 and 8.
            st.executeUpdate("INSERT INTO MOLS (cd_structure, cd_smiles, cd_hash, cd_timestamp, cd_fp1, cd_fp2, cd_fp3,"
                    + " cd_fp4, cd_taut_hash) SELECT cd_structure, cd_smiles, cd_hash, cd_timestamp, cd_fp1, cd_fp2,"
                    + " cd_fp3, cd_fp4, cd_taut_hash FROM MOLS WHERE cd_id = 1");
            st.executeUpdate("DELETE FROM MOLS WHERE cd_id = 2");
            java.util.List<String> registered = new CacheRegistrationUtil(ch).getRegisteredCacheIDs();
            String cacheId = registered.get(registered.size() - 1);
            st.executeUpdate("INSERT INTO MOLS_UL (update_info, cache_id) VALUES ('Insert:8', '" + cacheId + "')");
            st.executeUpdate("INSERT INTO MOLS_UL (update_info, cache_id) VALUES ('Deleted:2', '" + cacheId + "')");
        }
        assertArrayEquals(new int[] {1, 7, 8}, search("CCO", 5, 0, null));
    }
}
