package beldetia.descriptors;

public class MDParametersException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDParametersException(String message) {
        super(message);
    }
}
