package beldetia.descriptors;

/**
 * Descriptor settings that cannot be used.
 */
public class MDParametersException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
