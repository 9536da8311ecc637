package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;

/**
 * Search helpers.
 */
public class SearchUtil {

    /**
     * Gives a reaction its atom-atom mapping: each product atom is mapped to an unmapped reactant
     * atom of the same element, preferring one with the same number of heavy neighbours. Existing
     * maps are replaced; a molecule that is not a reaction is left alone.
     */
    public static void calculateReactionMapping(Molecule mol) {
        if (!(mol instanceof RxnMolecule)) {
            return;
        }
        IReaction reaction = ((RxnMolecule) mol).getReaction();
        List<IAtom> reactantAtoms = atoms(reaction.getReactants().atomContainers());
        List<IAtom> productAtoms = atoms(reaction.getProducts().atomContainers());
        for (IAtom atom : reactantAtoms) {
            atom.removeProperty(CDKConstants.ATOM_ATOM_MAPPING);
        }
        for (IAtom atom : productAtoms) {
            atom.removeProperty(CDKConstants.ATOM_ATOM_MAPPING);
        }
        int map = 0;
        for (IAtom product : productAtoms) {
            IAtom best = null;
            for (IAtom reactant : reactantAtoms) {
                if (reactant.getProperty(CDKConstants.ATOM_ATOM_MAPPING) == null
                        && reactant.getSymbol().equals(product.getSymbol())
                        && (best == null || (degree(reactant) == degree(product) && degree(best) != degree(product)))) {
                    best = reactant;
                }
            }
            if (best != null) {
                map++;
                best.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
                product.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
            }
        }
    }

    private static List<IAtom> atoms(Iterable<IAtomContainer> containers) {
        List<IAtom> atoms = new ArrayList<IAtom>();
        for (IAtomContainer c : containers) {
            for (IAtom atom : c.atoms()) {
                atoms.add(atom);
            }
        }
        return atoms;
    }

    private static int degree(IAtom atom) {
        return atom.getBondCount();
    }
}
