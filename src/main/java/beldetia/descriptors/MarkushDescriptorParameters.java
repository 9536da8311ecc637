package beldetia.descriptors;

public class MarkushDescriptorParameters {

    public MarkushDescriptorParameters(String settings) throws MDParametersException {
        throw new UnsupportedOperationException("not yet: the descriptor tables issue");
    }
}
