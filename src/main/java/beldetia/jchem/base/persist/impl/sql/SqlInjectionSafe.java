package beldetia.jchem.base.persist.impl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the [NAME] placeholders of SQL text with names and DDL fragments, refusing any value
 * that could end the statement or comment out its rest. Values of a statement go in as
 * parameters, not through here.
 */
public enum SqlInjectionSafe {
    INSTANCE;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]]+)\\]");

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql)
            throws SQLException {
        return con.prepareStatement(sql);
    }

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql, String tableName)
            throws SQLException {
        return con.prepareStatement(fill(sql, Collections.singletonMap("TABLENAME", tableName)));
    }

    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql,
            Map<String, String> parameters) throws SQLException {
        return con.prepareStatement(fill(sql, parameters));
    }

    /**
     * Runs the filled text through a plain statement, for text that a prepared statement would
     * misread (such as trigger bodies holding :NEW).
     */
    public void runStatementSqlInjectionSafe(Connection con, String sql, Map<String, String> parameters)
            throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.execute(fill(sql, parameters));
        } finally {
            stmt.close();
        }
    }

    /**
     * Replaces each [KEY] whose key is in the map, in one pass; other bracketed text stays.
     */
    String fill(String sql, Map<String, String> parameters) throws SQLException {
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String value = parameters.containsKey(key) ? parameters.get(key) : m.group();
            if (parameters.containsKey(key)) {
                check(key, value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void check(String key, String value) throws SQLException {
        if (value == null) {
            throw new SQLException("No value is given for [" + key + "]");
        }
        int quotes = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '\'') {
                quotes++;
            }
        }
        if (value.indexOf(';') >= 0 || value.contains("--") || value.contains("/*")
                || value.contains("*/") || quotes % 2 != 0 || value.indexOf('\0') >= 0) {
            throw new SQLException("Illegal value for [" + key + "]: " + value);
        }
    }
}
