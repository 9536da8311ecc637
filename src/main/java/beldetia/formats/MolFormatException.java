/*
 * Checked error for structure text that cannot be read.
 */
package beldetia.formats;

public class MolFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }
}
