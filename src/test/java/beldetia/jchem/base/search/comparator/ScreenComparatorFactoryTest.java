/*
 * Tests screen comparators built by ScreenComparatorFactory on 128-bit path fingerprints. The
 * first test creates a molecule table and a reaction table in Derby. It then checks screens for
 * option values 2, 6 and 5, a tautomer-hash screen and a reaction-table screen, each passing one
 * target and rejecting another. The second test checks fingerprint-only screens with and without a
 * query screen byte array.
 */
package beldetia.jchem.base.search.comparator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Derby;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.ConnectionHandler;

import org.junit.jupiter.api.Test;

class ScreenComparatorFactoryTest {

    private static int[] fp(String smiles) throws Exception {
        // 4 ints make 128 bits, with one bit set for each path of at most 5 bonds.
        return MolImporter.importMol(smiles).getFingerprint(4, 5);
    }

    private static FullScreenDataDescriptor target(String smiles, int tautomerHash, byte[] screen) throws Exception {
        return new FullScreenDataDescriptor(fp(smiles), tautomerHash, screen);
    }

    @Test
    void screensPassTrueHitsAndRejectTargetsLackingTheQueryBits() throws Exception {
        ConnectionHandler ch = Derby.withPropertyTable();
        TableInfo.createTable(ch, new StructureTableOptions("MOLS", 2), null);
        StructureTableOptions reactions = new StructureTableOptions("RXNS", 1);
        TableInfo.createTable(ch, reactions, null);
        DatabaseProperties props = new DatabaseProperties(ch, false);
        TargetCollectionMetaData mols = new TargetCollectionMetaData(props, "MOLS");

        ScreenComparator<? super FullScreenDataDescriptor> sub = ScreenComparatorFactory.fromScreenParameters(mols,
                new JChemSearchOptions(2), null, fp("CCO"), null, false);
        // Every path of CCO also occurs in CCCO, so all query bits are set in the target; CCC
        // lacks the paths with O.
        assertTrue(sub.screen(target("CCCO", 0, null)));
        assertFalse(sub.screen(target("CCC", 0, null)));

        ScreenComparator<? super FullScreenDataDescriptor> sup = ScreenComparatorFactory.fromScreenParameters(mols,
                new JChemSearchOptions(6), null, fp("CCCO"), null, false);
        // The CCCO query passes CCO, whose paths all occur in the query, and rejects CCN, whose
        // nitrogen paths do not.
        assertTrue(sup.screen(target("CCO", 0, null)));
        assertFalse(sup.screen(target("CCN", 0, null)));

        ScreenComparator<? super FullScreenDataDescriptor> full = ScreenComparatorFactory.fromScreenParameters(mols,
                new JChemSearchOptions(5), null, fp("CCO"), null, true);
        // OCC is the same molecule as CCO, so the fingerprints are equal; CCCO carries extra bits
        // and is rejected.
        assertTrue(full.screen(target("OCC", 0, null)));
        assertFalse(full.screen(target("CCCO", 0, null)));

        ScreenComparator<? super FullScreenDataDescriptor> tautomer = ScreenComparatorFactory.fromScreenParameters(
                mols, new JChemSearchOptions(5), new int[] {42}, fp("CCO"), null, true);
        // With tautomer hash 42 given, a target with hash 42 passes even with CCN's fingerprint,
        // and CCO with hash 7 fails despite an equal fingerprint.
        assertTrue(tautomer.screen(target("CCN", 42, null)));
        assertFalse(tautomer.screen(target("CCO", 7, null)));

        ScreenComparator<? super FullScreenDataDescriptor> reaction = ScreenComparatorFactory.fromScreenParameters(
                new TargetCollectionMetaData(props, "RXNS"), new JChemSearchOptions(2), null, fp("CCO"), null, false);
        // Reaction targets carry 16 ints: copyOf keeps the 4 molecule ints and pads the rest with
        // zeros.
        assertTrue(reaction.screen(new FullScreenDataDescriptor(java.util.Arrays.copyOf(fp("CCCO"), 16), 0, null)));
        assertFalse(reaction.screen(new FullScreenDataDescriptor(java.util.Arrays.copyOf(fp("CCC"), 16), 0, null)));
        ch.close();
    }

    @Test
    void fingerprintOnlyScreensUseTheScreenDescriptorWhenThereIsOne() throws Exception {
        int[][] fingerprints = {null, fp("CCO")};
        ScreenComparator<? super FullScreenDataDescriptor> plain =
                ScreenComparatorFactory.fromFingerprintsOnly(fingerprints, null, new SearchOptions(2));
        // Without query screen bytes, the target's byte does not reject it.
        assertTrue(plain.screen(target("CCCO", 0, new byte[] {0})));
        ScreenComparator<? super FullScreenDataDescriptor> withBytes =
                ScreenComparatorFactory.fromFingerprintsOnly(fingerprints, new byte[] {5}, new SearchOptions(2));
        // Query byte 5 has bits 0 and 2: target 7 holds both and passes, target 4 lacks bit 0 and
        // fails, and a target with no bytes passes.
        assertTrue(withBytes.screen(target("CCCO", 0, new byte[] {7})));
        assertTrue(withBytes.screen(target("CCCO", 0, null)));
        assertFalse(withBytes.screen(target("CCCO", 0, new byte[] {4})));
        // A matching byte is not enough when CCC still lacks fingerprint bits of the query.
        assertFalse(withBytes.screen(target("CCC", 0, new byte[] {7})));
        ScreenComparator<? super FullScreenDataDescriptor> duplicate =
                ScreenComparatorFactory.fromFingerprintsOnly(fingerprints, new byte[] {5}, new SearchOptions(5));
        // With option value 5, the mismatching byte 4 no longer rejects the target.
        assertTrue(duplicate.screen(target("CCCO", 0, new byte[] {4})));
    }
}
