package beldetia.jchem.db;

public class StructureTableOptionsCartridge extends StructureTableOptions {

    public boolean isDuplicateExclusive() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public boolean getHaltOnBadFormat() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public int getIdxSubType() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getErrorTableName() { throw new UnsupportedOperationException("not yet: the structure tables issue"); }
}
