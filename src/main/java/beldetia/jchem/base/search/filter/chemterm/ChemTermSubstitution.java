package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.storage.PersistenceException;
import java.util.List;

public class ChemTermSubstitution {

    public List<Object> getAutcalcValue(int cdId) throws PersistenceException {
        throw new UnsupportedOperationException("not yet: the search issue");
    }

    public void close() {
        throw new UnsupportedOperationException("not yet: the search issue");
    }
}
