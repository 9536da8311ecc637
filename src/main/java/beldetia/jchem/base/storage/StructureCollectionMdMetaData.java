package beldetia.jchem.base.storage;

public class StructureCollectionMdMetaData {

    public String getMDSettings() throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }
}
