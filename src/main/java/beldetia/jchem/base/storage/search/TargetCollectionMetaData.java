package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.StructureCollectionType;
import java.sql.SQLException;

public class TargetCollectionMetaData {

    public StructureCollectionType getCollectionType() throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public int getNumberOfBits() throws SQLException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public int getNumberOfChemicalHashedFPColumns() throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public int getNumberOfStructuralFPColumns() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public String getQualifiedCollectionName() { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public String getRepositoryMetaDataUUID() throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }

    public String getValidityTimestamp() throws PersistenceException { throw new UnsupportedOperationException("not yet: the caches issue"); }
}
