/*
 * Checks search filters that decide HIT or NOT_HIT for one target structure, each called through
 * accept with an id, a structure supplier, null and false. The first test counts matches of a
 * single-carbon query against propane, whose three carbons give the count 3 that every bound and
 * relation case is traced against. The second test builds a Derby table with a chemical-term
 * column and recalculates it. It then evaluates expressions that mix that column's stored value
 * with functions computed on the structure, and checks how evaluation errors are raised or
 * swallowed.
 */
package beldetia.jchem.base.search.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.jchem.base.search.filter.chemterm.ChemTermFilter;
import beldetia.jchem.base.search.filter.chemterm.ChemTermSubstitution;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.search.filter.match.IsMatchCountBetween;
import beldetia.jchem.base.search.filter.match.IsMatchCountInRelation;
import beldetia.jchem.base.search.filter.match.IsMatching;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Derby;
import beldetia.jchem.db.TableInfo;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchFiltersTest {

    private static final SearchFilterResult HIT = SearchFilterResult.HIT;
    private static final SearchFilterResult NOT_HIT = SearchFilterResult.NOT_HIT;

    /**
     * Imports the SMILES once, so every get() on the returned supplier hands back the same
     * ChemicalStructure instance.
     */
    private static Supplier<ChemicalStructure> target(String smiles) throws Exception {
        ChemicalStructure structure = new ChemicalStructure(MolImporter.importMol(smiles));
        return () -> structure;
    }

    /** Carbon atoms as a substructure query: a target has one match per carbon. */
    private static CachingStructureMatcher carbon() throws Exception {
        return new CachingStructureMatcher(MolImporter.importMol("C"), new BaseMolSearch(new SearchOptions(2)), false);
    }

    @Test
    void matchFiltersCountTheMatches() throws Exception {
        Supplier<ChemicalStructure> propane = target("CCC");
        assertEquals(HIT, new IsMatching(carbon()).accept(1, propane, null, false));
        // Water has no carbon, so the carbon query finds no match, while NullSearchFilter still
        // returns HIT for it.
        assertEquals(NOT_HIT, new IsMatching(carbon()).accept(1, target("O"), null, false));
        assertEquals(HIT, NullSearchFilter.INSTANCE.accept(1, target("O"), null, false));

        // Propane gives 3 matches and the booleans after each bound say whether that bound is
        // inclusive. [3,3] holds 3. (3,5] and [1,3) exclude it because 3 sits on an open end.
        // (2,4) holds it.
        assertEquals(HIT, new IsMatchCountBetween(carbon(), 3, true, 3, true).accept(1, propane, null, false));
        assertEquals(NOT_HIT, new IsMatchCountBetween(carbon(), 3, false, 5, true).accept(1, propane, null, false));
        assertEquals(NOT_HIT, new IsMatchCountBetween(carbon(), 1, true, 3, false).accept(1, propane, null, false));
        assertEquals(HIT, new IsMatchCountBetween(carbon(), 2, false, 4, false).accept(1, propane, null, false));
        // Integer.MAX_VALUE as an exclusive upper bound leaves the range open above, so only the
        // lower bound decides: 3 passes a lower bound of 3 but not one of 4.
        assertEquals(HIT, new IsMatchCountBetween(carbon(), 3, true, Integer.MAX_VALUE, false)
                .accept(1, propane, null, false));
        assertEquals(NOT_HIT, new IsMatchCountBetween(carbon(), 4, true, Integer.MAX_VALUE, false)
                .accept(1, propane, null, false));

        // Expected outcomes for a count of 3: against 3 only =, <= and >= hold, and against 2 only
        // > and >= hold. The relation is passed as the assertion message so a failure names it.
        String[] relations = {"=", "<", "<=", ">", ">="};
        boolean[] threeVersus3 = {true, false, true, false, true};
        boolean[] threeVersus2 = {false, false, false, true, true};
        for (int i = 0; i < relations.length; i++) {
            assertEquals(SearchFilterResult.fromBoolean(threeVersus3[i]),
                    new IsMatchCountInRelation(carbon(), relations[i], 3).accept(1, propane, null, false), relations[i]);
            assertEquals(SearchFilterResult.fromBoolean(threeVersus2[i]),
                    new IsMatchCountInRelation(carbon(), relations[i], 2).accept(1, propane, null, false), relations[i]);
        }
        // A relation outside the five above, such as !=, makes accept throw FilterException
        // instead of returning a result.
        assertThrows(FilterException.class,
                () -> new IsMatchCountInRelation(carbon(), "!=", 3).accept(1, propane, null, false));
    }

    @Test
    void chemTermFilterEvaluatesEachCandidateWithItsColumnValues() throws Exception {
        ConnectionHandler ch = Derby.withMolecules("CCO", "c1ccccc1");
        try (Statement st = ch.getConnection().createStatement()) {
            // The weight column has to exist before an expression is bound to it, since saving a
            // config for an absent column is refused.
            st.executeUpdate("ALTER TABLE MOLS ADD weight DOUBLE");
        }
        DatabaseProperties props = new DatabaseProperties(ch, false);
        TableInfo.saveChemTermColNamesAndExprs(ch, props, "MOLS", Map.of("weight", "mass()"));
        // Fills weight for both rows so the filter has stored values to read: ethanol in row 1 and
        // benzene in row 2.
        beldetia.jchem.db.UpdateHandler.recalculateCTColumns(ch, "MOLS", props.getChemTermColumns("MOLS"), null);
        String[] columns = props.getChemTermColumns("MOLS");

        // The id given to accept picks the row whose detected_CT_column_0 value is used. Ethanol
        // fails on weight, since 46.07 is not above 50. Benzene passes both parts with six atoms.
        ChemTermFilter heavy = new ChemTermFilter(false, new ChemTermSubstitution(ch, "MOLS", columns),
                "detected_CT_column_0 > 50 && atomCount() == 6");
        assertEquals(NOT_HIT, heavy.accept(1, target("CCO"), null, false));
        assertEquals(HIT, heavy.accept(2, target("c1ccccc1"), null, false));

        // With false as the first argument, the failing formula() condition surfaces as
        // FilterException; with true, the same expression yields NOT_HIT instead.
        ChemTermFilter broken = new ChemTermFilter(false, new ChemTermSubstitution(ch, "MOLS", columns), "formula()");
        assertThrows(FilterException.class, () -> broken.accept(1, target("CCO"), null, false));
        ChemTermFilter ignoring = new ChemTermFilter(true, new ChemTermSubstitution(ch, "MOLS", columns), "formula()");
        assertEquals(NOT_HIT, ignoring.accept(1, target("CCO"), null, false));
        // A newly imported ethanol carries no detected_CT_column_0 property of its own.
        Molecule checked = target("CCO").get().asMolecule();
        assertEquals(null, checked.getPropertyObject("detected_CT_column_0"));
        ch.close();
    }
}
