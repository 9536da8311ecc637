package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import java.sql.SQLException;
import java.util.Iterator;

public class TableNames {

    public static Iterator<String> iterator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        throw new UnsupportedOperationException("not yet: the regeneration issue");
    }
}
