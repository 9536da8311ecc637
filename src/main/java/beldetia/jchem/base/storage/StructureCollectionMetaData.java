package beldetia.jchem.base.storage;

public class StructureCollectionMetaData {

    public String getStandardizerConfig() throws PersistenceException { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public String getValidityTimestamp() throws PersistenceException { throw new UnsupportedOperationException("not yet: the structure tables issue"); }

    public void updateValidityTimestamp() throws PersistenceException { throw new UnsupportedOperationException("not yet: the structure tables issue"); }
}
