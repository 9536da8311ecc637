package beldetia.util;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads column values whatever type the database stores them in.
 */
public class DatabaseTools {

    /**
     * The column's bytes; a character column gives its text's bytes. Null for SQL NULL.
     */
    public static byte[] readBytes(ResultSet rs, int column) throws SQLException {
        switch (rs.getMetaData().getColumnType(column)) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                String s = rs.getString(column);
                return s == null ? null : ByteArrayConverterUtil.convertToByteArray(s);
            default:
                return rs.getBytes(column);
        }
    }

    /**
     * The column's value as text, binary columns decoded as ByteArrayConverterUtil encodes them.
     */
    public static String readString(ResultSet rs, int column) throws SQLException {
        byte[] data = readBytes(rs, column);
        return data == null ? null : ByteArrayConverterUtil.convertToString(data);
    }
}
