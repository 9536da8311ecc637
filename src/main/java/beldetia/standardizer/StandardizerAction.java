package beldetia.standardizer;

import beldetia.struc.Molecule;

/**
 * One step of a standardizer.
 */
public interface StandardizerAction {

    Changes standardize(Molecule mol);
}
