/*
 * Holds a fixed number of descriptor slots that are set and read by index; slots stay null until
 * setDescriptor fills them, and size counts slots, not filled ones.
 */
package beldetia.descriptors;

/**
 * The descriptors computed together for a structure.
 */
public class MDSet {

    private final MolecularDescriptor[] descriptors;

    public MDSet(int size) {
        descriptors = new MolecularDescriptor[size];
    }

    public void setDescriptor(int index, MolecularDescriptor descriptor) {
        descriptors[index] = descriptor;
    }

    public MolecularDescriptor getDescriptor(int index) {
        return descriptors[index];
    }

    public int size() {
        return descriptors.length;
    }
}
