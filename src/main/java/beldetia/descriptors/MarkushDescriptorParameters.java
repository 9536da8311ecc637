package beldetia.descriptors;

/**
 * The settings of a descriptor of a Markush table, checked by the descriptor they belong to.
 */
public class MarkushDescriptorParameters {

    private final MolecularDescriptor descriptor;

    /**
     * @throws MDParametersException for settings a fingerprint descriptor does not take
     */
    public MarkushDescriptorParameters(String settings) throws MDParametersException {
        descriptor = MolecularDescriptor.newInstance("CF");
        try {
            descriptor.setParameters(settings);
        } catch (IllegalArgumentException e) {
            throw new MDParametersException(e.getMessage(), e);
        }
    }

    public MolecularDescriptor getDescriptor() {
        return descriptor;
    }
}
