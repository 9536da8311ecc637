package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects the tests to a fresh in-memory Derby database.
 */
public final class Derby {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private Derby() {
    }

    public static ConnectionHandler connect() throws SQLException, ClassNotFoundException {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        ch.setUrl("jdbc:derby:memory:test" + COUNT.incrementAndGet() + ";create=true");
        ch.connectToDatabase();
        return ch;
    }

    /** A fresh database with a regenerated molecule table MOLS holding the structures. */
    public static ConnectionHandler withMolecules(String... structures) throws Exception {
        ConnectionHandler ch = withPropertyTable();
        TableInfo.createTable(ch, TableInfoTest.options("MOLS", 2), null);
        for (String structure : structures) {
            TableInfoTest.insert(ch.getConnection(), "MOLS", structure);
        }
        UpdateHandler.recalculateTable(ch, "MOLS", false, null, null, null, null);
        return ch;
    }

    /** A fresh database with a property table. */
    public static ConnectionHandler withPropertyTable() throws SQLException, ClassNotFoundException {
        ConnectionHandler ch = connect();
        DatabaseProperties.createPropertyTable(ch);
        return ch;
    }
}
