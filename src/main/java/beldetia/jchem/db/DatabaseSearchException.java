/*
 * A checked exception for search failures that carries a message and, optionally, the underlying
 * cause.
 */
package beldetia.jchem.db;

/**
 * A failure of a database search.
 */
public class DatabaseSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseSearchException(String message) {
        super(message);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
