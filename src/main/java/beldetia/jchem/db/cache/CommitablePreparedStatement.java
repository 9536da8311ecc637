package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CommitablePreparedStatement {

    public static CommitablePreparedStatement create(ConnectionHandler ch, PreparedStatement stmt) {
        throw new UnsupportedOperationException("not yet: the caches issue");
    }

    public void setString(int index, String value) throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public boolean execute() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public int executeUpdate() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public void close() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }
}
