package beldetia.jchem.db;

public enum CdTableField {
    CD_TAUT_HASH;

    public String getFieldName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getOtherFieldName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getSqlType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getSize() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean isNullable() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getIndexPostFix() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public Integer getObsoleteSqlType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }
}
