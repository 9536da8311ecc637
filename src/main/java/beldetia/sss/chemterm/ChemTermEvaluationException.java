package beldetia.sss.chemterm;

public class ChemTermEvaluationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChemTermEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
