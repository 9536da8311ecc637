package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The structure tables of a property table, as they are stored there.
 */
public class TableNames {

    /**
     * An iterator over the structure table names that stops when the progress writer is
     * cancelled: next then throws NoSuchElementException.
     */
    public static Iterator<String> iterator(ConnectionHandler conh, final ProgressWriter pw) throws SQLException {
        final List<String> names = new DatabaseProperties(conh, false).getStructureTableNames();
        return new Iterator<String>() {

            private int next;

            @Override
            public boolean hasNext() {
                return next < names.size() && (pw == null || !pw.isCanceled());
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return names.get(next++);
            }
        };
    }
}
