/*
 * Wraps a CDK reaction as a Molecule whose container is ReactionManipulator's merged molecule of
 * all the reaction's components, and keeps the reaction itself for work on each component. Cloning
 * copies the reaction and rebuilds the merged container from that copy. Aromatization runs on each
 * component.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * A reaction; its atom container holds all reactants, agents and products.
 */
public class RxnMolecule extends Molecule {

    private IReaction reaction;

    public RxnMolecule(IReaction reaction) {
        super(ReactionManipulator.toMolecule(reaction));
        this.reaction = reaction;
    }

    public IReaction getReaction() {
        return reaction;
    }

    @Override
    public RxnMolecule clone() {
        try {
            IReaction copy = (IReaction) reaction.clone();
            // Building through the constructor derives the copy's container from the copied
            // reaction, so the copy's reaction and container belong together.
            RxnMolecule result = new RxnMolecule(copy);
            // Properties go into the new map; the values themselves are shared.
            result.getProperties().putAll(getProperties());
            return result;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void aromatize(int method) {
        if (method != AROM_GENERAL) {
            throw new IllegalArgumentException("Unknown aromatization method: " + method);
        }
        // Aromatizes the reaction's own containers one by one, with the same CDK model Molecule
        // uses.
        for (IAtomContainer component : ReactionManipulator.getAllAtomContainers(reaction)) {
            aromatize(component);
        }
    }
}
