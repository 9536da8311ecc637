package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * The molecule a chemical terms expression is evaluated on.
 */
public class MolContext {

    private Molecule molecule;

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }
}
