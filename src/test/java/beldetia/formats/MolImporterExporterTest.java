/*
 * Tests reading structures with MolImporter and MolHandler, writing MRV with MolExporter, and
 * running standardizer configurations. The first test covers V2000 and V3000 molfiles, bytes, the
 * table's empty-structure string, an SD stream with a data field, SMILES with a trailing name, and
 * three malformed inputs. The second checks that two molecules and their properties land in one
 * escaped MRV document. The third runs salt stripping and then aromatization on benzene with
 * sodium chloride, and checks that an unknown token is rejected.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.TableInfo;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MolImporterExporterTest {

    private static final String MOLFILE = "ethanol\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    @Test
    void readsMolfilesSdRecordsAndSmilesFromTextBytesAndStreams() throws Exception {
        // The V2000 ethanol record lists three heavy atoms; hydrogens are implicit.
        assertEquals(3, MolImporter.importMol(MOLFILE).getAtomCount());
        // V3000 record of one C and one O joined by a single bond; counting implicit hydrogens
        // gives CH4O.
        assertEquals("CH4O", MolImporter.importMol("\n  test\n\n  0  0  0     0  0            999 V3000\n"
                + "M  V30 BEGIN CTAB\nM  V30 COUNTS 2 1 0 0 0\nM  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\n"
                + "M  V30 2 O 1 0 0 0\nM  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 END BOND\n"
                + "M  V30 END CTAB\nM  END\n").getFormula());
        assertEquals(3, new MolHandler(ByteArrayConverterUtil.convertToByteArray(MOLFILE)).getMolecule().getAtomCount());
        // The table's empty-structure string must read as a molecule with no atoms rather than
        // fail.
        assertEquals(0, new MolHandler(TableInfo.EMPTY_STRUCTURE_AS_STRING).getMolecule().getAtomCount());

        // Two SD records: the first carries a cd_id data field, and the second has its oxygen
        // swapped for nitrogen.
        String sd = MOLFILE + "> <cd_id>\n7\n\n$$$$\n" + MOLFILE.replace("O   0", "N   0") + "$$$$\n";
        try (MolImporter in = new MolImporter(new ByteArrayInputStream(sd.getBytes()))) {
            Molecule first = in.read();
            assertEquals("7", first.getPropertyObject("cd_id"));
            Molecule second = in.read();
            assertEquals("N", second.getContainer().getAtom(2).getSymbol());
            // Past the last record, read returns null rather than throwing.
            assertNull(in.read());
        }
        // Text after the SMILES becomes the name property; the six ring carbons plus O give 7
        // atoms.
        Molecule smiles = MolImporter.importMol("c1ccccc1O phenol");
        assertEquals(7, smiles.getAtomCount());
        assertEquals("phenol", smiles.getPropertyObject("name"));

        assertThrows(MolFormatException.class, () -> MolImporter.importMol("this is no structure"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol(""));
        // The ring bond 1 is opened and never closed, so this SMILES must be rejected.
        assertThrows(MolFormatException.class, () -> new MolHandler("C1CC"));
    }

    @Test
    void writesSeveralMoleculesWithTheirPropertiesIntoOneMrvDocument() throws Exception {
        Molecule a = MolImporter.importMol("CCO");
        a.setPropertyObject("cd_id", 7);
        a.setProperty("duplicates", "12, 15");
        Molecule b = MolImporter.importMol("C[NH3+]");
        b.setPropertyObject("table", "<MOLS>");
        // Properties are written as scalars and escaped for XML; the integer cd_id prints as 7.
        String doc = (String) MolExporter.exportToObject(new Molecule[] {a, b}, "mrv", new MrvExport("UTF-8"));
        assertTrue(doc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertEquals(2, doc.split("<molecule ").length - 1);
        assertTrue(doc.contains("title=\"duplicates\"><scalar>12, 15</scalar>"));
        assertTrue(doc.contains("title=\"cd_id\"><scalar>7</scalar>"));
        assertTrue(doc.contains("<scalar>&lt;MOLS&gt;</scalar>"));
        assertTrue(doc.contains("elementType=\"N\" formalCharge=\"1\""));
        // In CCO, a2 is the second carbon and a3 the oxygen.
        assertTrue(doc.contains("<bond atomRefs2=\"a2 a3\" order=\"1\"/>"));

        String one = MolExporter.exportToFormat(a, "mrv");
        assertEquals(1, one.split("<molecule ").length - 1);
        // An unknown format name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MolExporter.exportToFormat(a, "xyz"));
    }

    @Test
    void standardizerConfigsRunTheirActionsInOrder() throws Exception {
        // A newline separates the two actions; the salts are stripped before aromatizing.
        Standardizer std = new Standardizer("stripsalts\naromatize");
        assertEquals(2, std.getConfiguration().getActions().size());
        Molecule mol = MolImporter.importMol("C1=CC=CC=C1.[Na+].[Cl-]");
        std.standardize(mol);
        // Fragments of 6, 1 and 1 heavy atoms leave the six-carbon ring.
        assertEquals(6, mol.getAtomCount());
        // The Kekulé ring bonds read as aromatic after the second action.
        assertTrue(mol.getContainer().getBond(0).isAromatic());
        // The default table configuration names exactly one action.
        assertEquals(1, new Standardizer(TableInfo.DEFAULT_STANDARDIZER_CONFIG).getConfiguration().getActions().size());
        // One unknown token fails the whole configuration, and the message names it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new Standardizer("aromatize..neutralizeall"));
        assertTrue(e.getMessage().contains("neutralizeall"));
    }
}
