/*
 * Tests QueryTargetStandardizer, which is built through its Builder from optional query and target
 * standardizers, a table type and a search type. It changes molecules in place through
 * standardizeQuery and standardizeTarget. The tests cover default aromatization without
 * standardizers, the query side reusing the target configuration, and query-structure tables
 * treating targets as queries. They also cover Markush targets having their R-group logic cleared
 * and being aromatized, and when reaction targets get an atom mapping. The helpers load molecules
 * from classpath resources and detect aromaticity from the bonds of the CDK container.
 */
package beldetia.util.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;

import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

class QueryTargetStandardizerTest {

    /**
     * Reads the first molecule from a classpath resource; the importer and the stream are both
     * closed by the try block.
     */
    static Molecule resource(String name) throws Exception {
        try (InputStream in = QueryTargetStandardizerTest.class.getResourceAsStream("/" + name);
                MolImporter importer = new MolImporter(in)) {
            return importer.read();
        }
    }

    /**
     * The non-aromatic start is asserted here, so a later aromatic result can only come from the
     * standardizer.
     */
    static Molecule kekuleBenzene() throws Exception {
        Molecule mol = MolImporter.importMol("C1=CC=CC=C1");
        assertFalse(isAromatic(mol));
        return mol;
    }

    /**
     * A single aromatic bond is enough for this to return true.
     */
    static boolean isAromatic(Molecule mol) {
        for (IBond bond : mol.getContainer().bonds()) {
            if (bond.isAromatic()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void withoutStandardizersStructuresAreAromatized() throws Exception {
        QueryTargetStandardizer qts = new QueryTargetStandardizer.Builder().create();
        // With no standardizers set, both getters return null and GENERAL aromatization is used
        // for both sides.
        assertNull(qts.getQueryStandardizer());
        assertNull(qts.getTargetStandardizer());
        assertEquals(AromatizationMethod.GENERAL, qts.getAromatizationMethod());
        Molecule query = kekuleBenzene();
        qts.standardizeQuery(query);
        assertTrue(isAromatic(query));
        Molecule target = kekuleBenzene();
        qts.standardizeTarget(target);
        assertTrue(isAromatic(target));
    }

    @Test
    void theTargetConfigIsAppliedAndCopiedForQueries() throws Exception {
        QueryTargetStandardizer qts = new QueryTargetStandardizer.Builder()
                .targetStandardizer(new Standardizer("stripsalts")).searchType(5).create();
        assertEquals(AromatizationMethod.NONE, qts.getAromatizationMethod());
        Molecule salt = MolImporter.importMol("C1=CC=CC=C1C(=O)[O-].[Na+]");
        qts.standardizeTarget(salt);
        // Stripping the sodium ion leaves the benzoate: seven carbons and two oxygens, 9 atoms.
        assertEquals(9, salt.getAtomCount());
        assertFalse(isAromatic(salt));
        Molecule query = MolImporter.importMol("CCO.Cl");
        // No query standardizer was set, yet the chloride is removed (CCO.Cl becomes 3 atoms), so
        // queries reuse the target stripsalts config.
        qts.standardizeQuery(query);
        assertEquals(3, query.getAtomCount());

        // The copy constructor gives the copy its own configuration object, which still carries
        // the stripsalts text on the query side.
        QueryTargetStandardizer copy = new QueryTargetStandardizer(qts);
        assertNotSame(qts.getTargetStandardizer().getConfiguration(), copy.getTargetStandardizer().getConfiguration());
        assertEquals("stripsalts", copy.getQueryStandardizer().getConfiguration().getConfigText());
    }

    @Test
    void queryStructureTablesStandardizeTargetsAsQueries() throws Exception {
        // On a query-structure table the target is handled with the query standardizer.
        QueryTargetStandardizer qts = new QueryTargetStandardizer.Builder()
                .tableType(StructureCollectionType.QUERY_STRUCTURES)
                .targetStandardizer(new Standardizer("aromatize"))
                .queryStandardizer(new Standardizer("stripsalts")).create();
        Molecule target = MolImporter.importMol("C1=CC=CC=C1.Cl");
        qts.standardizeTarget(target);
        // Here the chloride is removed (6 atoms left) and the ring stays kekulé, so stripsalts ran
        // and the target aromatize config did not.
        assertEquals(6, target.getAtomCount());
        assertFalse(isAromatic(target));
    }

    @Test
    void markushTargetsAreCleanedAndAromatizedWhateverTheStandardizer() throws Exception {
        // On a Markush library table, a target gets its R-logic set to 0, an empty range and
        // aromatization even though the standardizer only strips salts.
        QueryTargetStandardizer qts = new QueryTargetStandardizer.Builder()
                .tableType(StructureCollectionType.MARKUSH_LIBRARIES)
                .targetStandardizer(new Standardizer("stripsalts")).create();
        RgMolecule markush = (RgMolecule) resource("rgroup.mol");
        assertEquals(RgMolecule.RLOGIC_REST_H, markush.getRlogic(0));
        qts.standardizeTarget(markush);
        assertEquals(0, markush.getRlogic(0));
        assertEquals("", markush.getRlogicRange(0));
        assertTrue(isAromatic(markush));

        // A plain target on the same table is aromatized as well.
        Molecule plain = kekuleBenzene();
        qts.standardizeTarget(plain);
        assertTrue(isAromatic(plain));

        // Search type 6 applies the same R-logic clearing and aromatization to a Markush query.
        QueryTargetStandardizer superstructure = new QueryTargetStandardizer.Builder().searchType(6)
                .targetStandardizer(new Standardizer("stripsalts")).create();
        RgMolecule query = (RgMolecule) resource("rgroup.mol");
        superstructure.standardizeQuery(query);
        assertTrue(isAromatic(query));
        assertEquals(0, query.getRlogic(0));
    }

    @Test
    void reactionTargetsGetTheirMappingUnlessTheStandardizerMaps() throws Exception {
        RxnMolecule rxn = (RxnMolecule) resource("reaction.rxn");
        // With no standardizer, every atom of a reaction target is expected to end up with an
        // atom-mapping property.
        new QueryTargetStandardizer.Builder().create().standardizeTarget(rxn);
        for (IAtom atom : ReactionManipulator.toMolecule(rxn.getReaction()).atoms()) {
            assertNotNull(atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING));
        }
        RxnMolecule mapped = (RxnMolecule) resource("reaction.rxn");
        // When the configuration maps the reaction itself, its mapping is kept, for example value
        // 2 on the second atom of the first product.
        new QueryTargetStandardizer.Builder().targetStandardizer(new Standardizer("aromatize..mapreaction"))
                .create().standardizeTarget(mapped);
        IAtom oxygen = mapped.getReaction().getProducts().getAtomContainer(0).getAtom(1);
        assertEquals(2, (int) oxygen.getProperty(CDKConstants.ATOM_ATOM_MAPPING));

        RxnMolecule unmapped = (RxnMolecule) resource("reaction.rxn");
        // A query with only aromatize in its config gets no mapping on that product atom.
        new QueryTargetStandardizer.Builder().targetStandardizer(new Standardizer("aromatize"))
                .create().standardizeQuery(unmapped);
        assertNull(unmapped.getReaction().getProducts().getAtomContainer(0).getAtom(1)
                .getProperty(CDKConstants.ATOM_ATOM_MAPPING));
    }
}
