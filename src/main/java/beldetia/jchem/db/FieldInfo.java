package beldetia.jchem.db;

public class FieldInfo {

    public FieldInfo(String name, int sqlType, String typeName) {
        throw new UnsupportedOperationException("not yet: the structure tables issue");
    }

    public static boolean isReservedColumnName(String name) {
        throw new UnsupportedOperationException("not yet: the structure tables issue");
    }

    public String getName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getOtherName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public void setOtherName(String otherName) { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isChemTermBased() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public void setChemTermBased(boolean chemTermBased) { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public void setValue(Object value) { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isId() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isStructure() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isSmiles() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isFormula() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isSortableFormula() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isMolWeight() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isHash() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isFlags() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isDate() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isPrecalculated() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isFingerprint() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isMolName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }
}
