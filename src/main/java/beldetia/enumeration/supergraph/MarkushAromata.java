package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class MarkushAromata {

    public void aromatize(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
