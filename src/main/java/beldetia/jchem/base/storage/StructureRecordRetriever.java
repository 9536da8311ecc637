/*
 * Two getRecordIterator overloads over a list of ids and field names; the second also takes an
 * IdAcceptor. Both return a closeable iterator whose reads can fail with PersistenceException.
 */
package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import java.util.List;

/**
 * Reads records of a structure table.
 */
public interface StructureRecordRetriever {

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldNameList, boolean ordered, boolean dbCache) throws PersistenceException;

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldNameList, boolean ordered, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException;
}
