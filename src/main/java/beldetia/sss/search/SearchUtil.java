package beldetia.sss.search;

import beldetia.struc.Molecule;

public class SearchUtil {

    public static void calculateReactionMapping(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
