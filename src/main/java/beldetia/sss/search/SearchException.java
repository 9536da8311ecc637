/*
 * A checked exception carrying only a message.
 */
package beldetia.sss.search;

public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }
}
