package beldetia.jchem.db;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One column of a structure table: its name, type, the role its name gives it, the name it is
 * connected to in an import or export, and a value.
 */
public class FieldInfo {

    private static final Pattern FINGERPRINT = Pattern.compile("CD_FP\\d+");

    private static final String[] RESERVED = {"CD_ID", "CD_STRUCTURE", "CD_MARKUSH", "CD_SMILES", "CD_SMARTS",
        "CD_FORMULA", "CD_SORTABLE_FORMULA", "CD_MOLWEIGHT", "CD_HASH", "CD_FLAGS", "CD_TIMESTAMP",
        "CD_PRE_CALCULATED"};

    private final String name;
    private final int sqlType;
    private final String typeName;
    private String otherName = "";
    private boolean chemTermBased;
    private Object value;

    public FieldInfo(String name, int sqlType, String typeName) {
        this.name = name;
        this.sqlType = sqlType;
        this.typeName = typeName;
    }

    /**
     * Whether createTable makes a column of this name, so that no other column may have it.
     */
    public static boolean isReservedColumnName(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        for (String reserved : RESERVED) {
            if (reserved.equals(upper)) {
                return true;
            }
        }
        for (CdTableField field : CdTableField.values()) {
            if (field.getFieldName().equalsIgnoreCase(upper)) {
                return true;
            }
        }
        return FINGERPRINT.matcher(upper).matches();
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getOtherName() {
        return otherName;
    }

    /** A null name is kept as "". */
    public void setOtherName(String otherName) {
        this.otherName = otherName == null ? "" : otherName;
    }

    public boolean isChemTermBased() {
        return chemTermBased;
    }

    public void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private boolean is(String column) {
        return name.equalsIgnoreCase(column);
    }

    public boolean isId() {
        return is("CD_ID");
    }

    public boolean isStructure() {
        return is("CD_STRUCTURE");
    }

    /** The SMILES column, or the SMARTS column of a query structure table. */
    public boolean isSmiles() {
        return is("CD_SMILES") || is("CD_SMARTS");
    }

    public boolean isFormula() {
        return is("CD_FORMULA");
    }

    public boolean isSortableFormula() {
        return is("CD_SORTABLE_FORMULA");
    }

    public boolean isMolWeight() {
        return is("CD_MOLWEIGHT");
    }

    public boolean isHash() {
        return is("CD_HASH");
    }

    public boolean isFlags() {
        return is("CD_FLAGS");
    }

    public boolean isDate() {
        return is("CD_TIMESTAMP");
    }

    public boolean isPrecalculated() {
        return is("CD_PRE_CALCULATED");
    }

    public boolean isFingerprint() {
        return FINGERPRINT.matcher(name.toUpperCase(Locale.ROOT)).matches();
    }

    /** The column holding the structure's name, which export writes as the molecule's title. */
    public boolean isMolName() {
        return is("NAME");
    }
}
