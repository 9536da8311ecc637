package beldetia.jchem.db.cache;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.util.ConnectionHandler;

/**
 * The screening data of one structure table held in memory: each row's id and its
 * FullScreenDataDescriptor, in id order.
 */
public interface JChemCache {

    int size();

    int getId(int index);

    FullScreenDataDescriptor getDescriptor(int index);

    /** Takes in the changes logged for this cache since the last call. */
    void update(ConnectionHandler conh) throws PersistenceException;
}
