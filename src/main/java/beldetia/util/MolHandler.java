package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

public class MolHandler {

    public MolHandler(String s) throws MolFormatException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public MolHandler(byte[] data) throws MolFormatException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public Molecule getMolecule() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
