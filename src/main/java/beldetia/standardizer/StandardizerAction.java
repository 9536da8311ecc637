package beldetia.standardizer;

import beldetia.struc.Molecule;

public interface StandardizerAction {

    Changes standardize(Molecule mol);
}
