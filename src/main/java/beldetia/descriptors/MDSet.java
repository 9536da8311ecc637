package beldetia.descriptors;

public class MDSet {

    public MDSet(int size) {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }

    public void setDescriptor(int index, MolecularDescriptor descriptor) {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }
}
