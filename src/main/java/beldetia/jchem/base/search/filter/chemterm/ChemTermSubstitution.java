/*
 * Prepares one SELECT over the given columns at construction and reuses it for every row lookup.
 * Lookups and close are synchronized on the instance because they share that one statement.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the stored chemical terms column values of a row, in column order.
 */
public class ChemTermSubstitution {

    private final String[] columns;

    private PreparedStatement stmt;

    public ChemTermSubstitution(ConnectionHandler conh, String tableName, String[] columns) throws SQLException {
        this.columns = columns;
        // With no columns, no statement is prepared and every later lookup returns an empty list.
        if (columns.length > 0) {
            Map<String, String> parameters = Maps.newHashMap();
            parameters.put("TABLENAME", tableName);
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < columns.length; i++) {
                parameters.put(columns[i], columns[i]);
                // Each name goes in brackets and is also put in the parameters map under its own
                // name, as the table is under TABLENAME. For columns logp and mass the text
                // becomes SELECT [logp], [mass] FROM [TABLENAME] WHERE cd_id = ?.
                sql.append(i > 0 ? ", [" : "[").append(columns[i]).append(']');
            }
            sql.append(" FROM [TABLENAME] WHERE cd_id = ?");
            stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(),
                    sql.toString(), parameters);
        }
    }

    /** The row's values; empty when the table has no chemical terms columns. */
    public synchronized List<Object> getAutcalcValue(int cdId) throws PersistenceException {
        List<Object> values = new ArrayList<Object>();
        if (stmt == null) {
            return values;
        }
        try {
            stmt.setInt(1, cdId);
            ResultSet rs = stmt.executeQuery();
            try {
                // Only the first row is read. An absent cd_id gives an empty list; otherwise the
                // list holds one value per column, read by JDBC's 1-based indexes.
                if (rs.next()) {
                    for (int i = 1; i <= columns.length; i++) {
                        values.add(rs.getObject(i));
                    }
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return values;
    }

    public synchronized void close() {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // the statement is given up either way
            }
            // Clearing the field makes a second close do nothing, and later lookups return an
            // empty list.
            stmt = null;
        }
    }
}
