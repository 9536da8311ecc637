/*
 * Checked exception that the storage classes use to wrap SQLExceptions and other causes, with or
 * without a message of their own.
 */
package beldetia.jchem.base.storage;

/**
 * A failure of the structure storage.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;


    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
