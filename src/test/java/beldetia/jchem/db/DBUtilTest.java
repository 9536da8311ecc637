/*
 * Runs DBUtil's helpers against a Derby connection: counting rows, adding columns and an index,
 * dropping a column and a table, spotting ORDER BY in a query, and failing on table names that
 * carry extra SQL.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.sql.TableUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DBUtilTest {

    @Test
    void countsAltersIndexesAndDropsADerbyTable() throws Exception {
        ConnectionHandler ch = Derby.connect();
        Connection con = ch.getConnection();
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE t1 (id INTEGER)");
            st.executeUpdate("INSERT INTO t1 VALUES (1), (2), (3)");
        }
        // Row counts work from either a Connection or a ConnectionHandler.
        assertEquals(3, DBUtil.getRowCount(con, "t1"));
        assertEquals(3, DBUtil.getRowCount(ch, "t1"));

        // A column type can be given as SQL text or as a java.sql.Types code.
        DBUtil.addColumn(con, "t1", "note", "VARCHAR(20)");
        DBUtil.addColumn(con, "t1", "weight", Types.DOUBLE);
        DBUtil.addIndex(con, "t1", "note");
        try (Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE t1 SET note = 'x', weight = 1.5");
            ResultSet rs = st.executeQuery("SELECT note, weight FROM t1 WHERE id = 2");
            assertTrue(rs.next());
            assertEquals("x", rs.getString(1));
            assertEquals(1.5, rs.getDouble(2));
        }
        // Derby stores unquoted names in upper case, so index metadata is looked up under T1.
        assertTrue(con.getMetaData().getIndexInfo(null, null, "T1", false, false).next());

        DBUtil.dropColumn(con, "t1", "weight");
        try (Statement st = con.createStatement()) {
            assertThrows(SQLException.class, () -> st.executeQuery("SELECT weight FROM t1"));
        }
        DBUtil.dropTable(con, "t1");
        assertFalse(TableUtil.isTableExists(con, "t1"));
        // Once the table is dropped, counting its rows fails with SQLException.
        assertThrows(SQLException.class, () -> DBUtil.getRowCount(con, "t1"));
        ch.close();
    }

    @Test
    void findsAnOrderByClauseOnAnyLine() {
        // Matching ignores case and finds the clause on a later line of a multi-line query.
        assertTrue(DBUtil.isSqlContainsOrderBy("SELECT cd_id\nFROM mols\norder by cd_id"));
        assertFalse(DBUtil.isSqlContainsOrderBy("SELECT cd_id\nFROM mols"));
    }

    @Test
    void placeholdersRefuseValuesThatEndTheStatement() throws Exception {
        ConnectionHandler ch = Derby.connect();
        // A table name carrying a statement separator or a comment marker makes getRowCount fail
        // with SQLException.
        assertThrows(SQLException.class, () -> DBUtil.getRowCount(ch.getConnection(), "t1; DROP TABLE x"));
        assertThrows(SQLException.class, () -> DBUtil.getRowCount(ch.getConnection(), "t1 --"));
        ch.close();
    }
}
