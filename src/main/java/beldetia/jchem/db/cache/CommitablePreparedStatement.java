package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement whose changes are committed as soon as it runs, also on a connection that
 * is not in auto-commit mode, so that other connections see them.
 */
public class CommitablePreparedStatement {

    private final Connection con;

    private PreparedStatement stmt;

    private CommitablePreparedStatement(Connection con, PreparedStatement stmt) {
        this.con = con;
        this.stmt = stmt;
    }

    public static CommitablePreparedStatement create(ConnectionHandler ch, PreparedStatement stmt) {
        return new CommitablePreparedStatement(ch.getConnection(), stmt);
    }

    public void setString(int index, String value) throws SQLException {
        stmt.setString(index, value);
    }

    public boolean execute() throws SQLException {
        boolean result = stmt.execute();
        commit();
        return result;
    }

    public int executeUpdate() throws SQLException {
        int result = stmt.executeUpdate();
        commit();
        return result;
    }

    private void commit() throws SQLException {
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /** Closes the statement; a second call does nothing. */
    public void close() throws SQLException {
        if (stmt != null) {
            stmt.close();
            stmt = null;
        }
    }
}
