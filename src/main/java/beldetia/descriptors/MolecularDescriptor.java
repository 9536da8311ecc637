package beldetia.descriptors;

public class MolecularDescriptor {

    public static MolecularDescriptor newInstance(String type) {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }

    public void setParameters(String settings) {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }
}
