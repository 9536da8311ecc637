package beldetia.sss.chemterm;

/**
 * A chemical terms expression could not be evaluated on a structure.
 */
public class ChemTermEvaluationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChemTermEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
