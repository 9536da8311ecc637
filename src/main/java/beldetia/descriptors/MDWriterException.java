package beldetia.descriptors;

/**
 * Descriptors could not be written into their tables.
 */
public class MDWriterException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
