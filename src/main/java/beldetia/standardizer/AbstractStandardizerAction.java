package beldetia.standardizer;

import beldetia.struc.Molecule;
import java.util.Map;

public abstract class AbstractStandardizerAction implements StandardizerAction {

    protected AbstractStandardizerAction(Map<String, String> params) {
    }

    @Override
    public Changes standardize(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    protected abstract Changes standardize1(Molecule mol);
}
