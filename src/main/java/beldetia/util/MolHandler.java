package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Reads one structure from its text or bytes in any format MolImporter knows.
 */
public class MolHandler {

    private final Molecule molecule;

    public MolHandler(String s) throws MolFormatException {
        molecule = MolImporter.importMol(s);
    }

    public MolHandler(byte[] data) throws MolFormatException {
        molecule = MolImporter.importMol(data);
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
