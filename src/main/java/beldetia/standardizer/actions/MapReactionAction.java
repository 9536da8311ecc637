package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.struc.Molecule;
import java.util.Map;

public class MapReactionAction extends AbstractStandardizerAction {

    public MapReactionAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
