/*
 * Checked exception whose message also lists the messages of every cause in its chain.
 */
package beldetia.jchem.db;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class RecalculationException extends Exception {

    private static final long serialVersionUID = -2767058042924323545L;

    public RecalculationException() {
    }

    public RecalculationException(String s) {
        super(s);
    }

    @Override
    public String getMessage() {
        // For message "A" with a cause whose message is null, this returns "A", a newline, "Caused
        // by:", a newline, then the cause's class name.
        String message = super.getMessage();
        Throwable cause = getCause();
        while (cause != null) {
            String cM = cause.getMessage();
            message = (message == null ? "" : message + "\n") + "Caused by:\n" + (cM == null ? cause.getClass().getName() : cM);
            cause = cause.getCause();
        }
        return message;
    }
}
