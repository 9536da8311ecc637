/*
 * Checked exception that wraps a failure while a filter line is built.
 */
package beldetia.jchem.base.search.filter;

public class FilterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilterException(Throwable cause) {
        super(cause);
    }
}
