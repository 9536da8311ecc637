package beldetia.jchem.base;

import beldetia.jchem.base.storage.PersistenceException;

import java.sql.SQLException;

/**
 * Lets methods of the older SQLException API report storage failures.
 */
public class APIEvolutionSupport {

    /**
     * Always throws: the cause itself when it is an SQLException, else an SQLException wrapping
     * the given exception. Declared to return a value so that callers can write it as a result.
     */
    public static <T> T throwSQLException(PersistenceException e) throws SQLException {
        if (e.getCause() instanceof SQLException) {
            throw (SQLException) e.getCause();
        }
        throw new SQLException(e.getMessage(), e);
    }
}
