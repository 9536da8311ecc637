/*
 * Standardizer action that splits the structure into connected fragments with CDK's
 * ConnectivityChecker and replaces the molecule's container by the fragment with the most heavy
 * atoms. A structure with a single fragment is left untouched.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;

/**
 * Keeps the largest fragment of a structure (the most heavy atoms; the first of equals).
 */
@StandardizerActionInfo(name = "stripsalts", actionStringToken = "stripsalts", xmlToken = "stripsalts")
public class StripSaltsAction extends AbstractStandardizerAction {

    public StripSaltsAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule mol) {
        IAtomContainerSet fragments = ConnectivityChecker.partitionIntoMolecules(mol.getContainer());
        // With one fragment or none, the molecule keeps its own container object.
        if (fragments.getAtomContainerCount() > 1) {
            IAtomContainer largest = null;
            for (IAtomContainer fragment : fragments.atomContainers()) {
                // The strict > keeps the first of equal fragments; benzene with Na+ and Cl- gives
                // counts 6, 1 and 1, so the ring is kept.
                if (largest == null || heavyAtoms(fragment) > heavyAtoms(largest)) {
                    largest = fragment;
                }
            }
            // Only the container is replaced; the property map stays as it was.
            mol.setContainer(largest);
        }
        return null;
    }

    private static int heavyAtoms(IAtomContainer c) {
        int count = 0;
        for (int i = 0; i < c.getAtomCount(); i++) {
            // An atom with no atomic number counts as heavy; hydrogen (1) does not.
            if (c.getAtom(i).getAtomicNumber() == null || c.getAtom(i).getAtomicNumber() > 1) {
                count++;
            }
        }
        return count;
    }
}
