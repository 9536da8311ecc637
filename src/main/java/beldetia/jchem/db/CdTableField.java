package beldetia.jchem.db;

import java.sql.Types;
import java.util.Locale;

/**
 * The computed columns every structure table has beside those TableInfo writes itself. Each is
 * filled by regeneration.
 */
public enum CdTableField {
    /** The hash of the structure's tautomer key (its standard InChI). */
    CD_TAUT_HASH(Types.INTEGER, 0, false, "thx", "[Tautomer hash code]", null);

    private final int sqlType;
    private final int size;
    private final boolean nullable;
    private final String indexPostFix;
    private final String otherFieldName;
    private final Integer obsoleteSqlType;

    CdTableField(int sqlType, int size, boolean nullable, String indexPostFix, String otherFieldName,
            Integer obsoleteSqlType) {
        this.sqlType = sqlType;
        this.size = size;
        this.nullable = nullable;
        this.indexPostFix = indexPostFix;
        this.otherFieldName = otherFieldName;
        this.obsoleteSqlType = obsoleteSqlType;
    }

    public String getFieldName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The name an import or export connects the column to. */
    public String getOtherFieldName() {
        return otherFieldName;
    }

    public int getSqlType() {
        return sqlType;
    }

    /** The length of a VARCHAR column. */
    public int getSize() {
        return size;
    }

    public boolean isNullable() {
        return nullable;
    }

    /** The suffix of the column's index name; null when it has no index. */
    public String getIndexPostFix() {
        return indexPostFix;
    }

    /** The type older tables have the column in, which an upgrade changes; null if none. */
    public Integer getObsoleteSqlType() {
        return obsoleteSqlType;
    }
}
