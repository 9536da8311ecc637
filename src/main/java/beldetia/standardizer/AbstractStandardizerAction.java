package beldetia.standardizer;

import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Base of the standardizer actions, each made with its parameters (null for none).
 */
public abstract class AbstractStandardizerAction implements StandardizerAction {

    protected AbstractStandardizerAction(Map<String, String> params) {
    }

    @Override
    public Changes standardize(Molecule mol) {
        return standardize1(mol);
    }

    protected abstract Changes standardize1(Molecule mol);
}
