package beldetia.jep.context;

import beldetia.struc.Molecule;

public class MolContext {

    public void setMolecule(Molecule mol) {
        throw new UnsupportedOperationException("not yet: the chemical terms issue");
    }
}
