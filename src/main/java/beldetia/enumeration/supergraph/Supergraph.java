package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

/**
 * Tells Markush structures (generic structures with R-groups) from plain ones.
 */
public class Supergraph {

    /**
     * True for an R-group query and for a structure holding an R atom.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        if (mol instanceof RgMolecule) {
            return true;
        }
        for (IAtom atom : mol.getContainer().atoms()) {
            if (atom instanceof IPseudoAtom && ((IPseudoAtom) atom).getLabel() != null
                    && ((IPseudoAtom) atom).getLabel().startsWith("R")) {
                return true;
            }
        }
        return false;
    }
}
