/*
 * Adds to the inherited record readers a way to swap the connection handler, plus two more
 * getRecordIterator overloads. One selects by a column name, a value and a record count; the other
 * takes an IdAcceptor without the ordered flag.
 */
package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.util.ConnectionHandler;
import java.util.List;

/**
 * A record retriever that also filters by a column value and takes a new connection.
 */
public interface ComplexStructureRecordRetriever extends StructureRecordRetriever {

    void setConnectionHandler(ConnectionHandler ch);

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> fieldNameList,
            String filterColumn, int filterValue, int maxRecordCount) throws PersistenceException;

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList,
            List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache) throws PersistenceException;
}
