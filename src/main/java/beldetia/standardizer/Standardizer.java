package beldetia.standardizer;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

public class Standardizer {

    public Standardizer(String config) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public Standardizer(Standardizer other) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public StandardizerConfiguration getConfiguration() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public Changes standardize(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
