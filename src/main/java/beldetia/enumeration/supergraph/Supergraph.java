package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class Supergraph {

    public static boolean isMarkushMolecule(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
