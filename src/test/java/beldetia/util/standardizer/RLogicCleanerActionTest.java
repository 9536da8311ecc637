/*
 * Tests RLogicCleanerAction: on an R-group molecule, standardize1 keeps only the low 15 bits of
 * the R-logic value and clears its range, returning null. A plain molecule passes through with its
 * atoms unchanged, and a null input gives null.
 */
package beldetia.util.standardizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.jupiter.api.Test;

class RLogicCleanerActionTest {

    @Test
    void keepsTheLow15BitsAndClearsTheRange() throws Exception {
        RgMolecule mol = (RgMolecule) QueryTargetStandardizerTest.resource("rgroup.mol");
        // 0x7fff sets all 15 low bits, while RLOGIC_REST_H and bit 20 lie above them and are
        // expected to be dropped.
        mol.setRlogic(0, 0x7fff | RgMolecule.RLOGIC_REST_H | (1 << 20));
        assertEquals("1-3", mol.getRlogicRange(0));
        assertNull(new RLogicCleanerAction(null).standardize1(mol));
        assertEquals(0x7fff, mol.getRlogic(0));
        assertEquals("", mol.getRlogicRange(0));

        Molecule plain = MolImporter.importMol("CCO");
        plain.setPropertyObject("x", 1);
        new RLogicCleanerAction(null).standardize(plain);
        assertEquals(3, plain.getAtomCount());
        assertNull(new RLogicCleanerAction(null).standardize1(null));
    }
}
