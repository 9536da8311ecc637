package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A chemical structure: a CDK atom container and a map of named properties.
 */
public class Molecule implements Cloneable {

    /** The general aromatization method, the one the aromatize action uses. */
    public static final int AROM_GENERAL = 2;

    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private IAtomContainer container;

    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    public IAtomContainer getContainer() {
        return container;
    }

    public void setContainer(IAtomContainer container) {
        this.container = container;
    }

    /**
     * A deep copy: the structure and the property map are copied.
     */
    @Override
    public Molecule clone() {
        try {
            Molecule copy = (Molecule) super.clone();
            copy.container = container.clone();
            copy.properties = new LinkedHashMap<String, Object>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        properties.put(key, value);
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /**
     * The properties in the order they were first set.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    /**
     * Marks the aromatic rings and bonds; AROM_GENERAL (2) is the one method.
     */
    public void aromatize(int method) {
        if (method != AROM_GENERAL) {
            throw new IllegalArgumentException("Unknown aromatization method: " + method);
        }
        aromatize(container);
    }

    /**
     * The molecular formula in Hill order, implicit hydrogens counted, such as "C2H6O".
     */
    public String getFormula() {
        return MolecularFormulaManipulator.getString(formula());
    }

    /**
     * The molecular weight (average mass of the natural isotopes).
     */
    public double getMass() {
        return MolecularFormulaManipulator.getMass(formula(), MolecularFormulaManipulator.MolWeight);
    }

    private IMolecularFormula formula() {
        return MolecularFormulaManipulator.getMolecularFormula(container);
    }

    /**
     * The path fingerprint with one bit a path.
     */
    public int[] getFingerprint(int numberOfInts, int numberOfEdges) {
        return getFingerprint(numberOfInts, 1, numberOfEdges);
    }

    /**
     * The path fingerprint of numberOfInts * 32 bits: each path of at most numberOfEdges bonds that CDK's path
     * fingerprinter finds sets numberOfOnes bits drawn from a generator seeded by the path, packed 32 bits an
     * int: bit i is bit i % 32 of int i / 32. The fingerprinter perceives atom types and aromaticity on what it
     * is given, so it is given a copy: the molecule itself stays as it is.
     */
    public int[] getFingerprint(int numberOfInts, int numberOfOnes, int numberOfEdges) {
        int[] packed = new int[numberOfInts];
        if (numberOfInts == 0 || container.getAtomCount() == 0) {
            return packed;
        }
        try {
            for (String path : new Fingerprinter(numberOfInts * 32, numberOfEdges).getRawFingerprint(container.clone())
                    .keySet()) {
                Random random = new Random(path.hashCode());
                for (int n = 0; n < numberOfOnes; n++) {
                    int i = random.nextInt(numberOfInts * 32);
                    packed[i / 32] |= 1 << (i % 32);
                }
            }
            return packed;
        } catch (CDKException | CloneNotSupportedException e) {
            throw new IllegalStateException("Fingerprint failed: " + e.getMessage(), e);
        }
    }

    protected static void aromatize(IAtomContainer container) {
        try {
            AROMATICITY.apply(container);
        } catch (CDKException e) {
            throw new IllegalStateException("Aromatization failed: " + e.getMessage(), e);
        }
    }
}
