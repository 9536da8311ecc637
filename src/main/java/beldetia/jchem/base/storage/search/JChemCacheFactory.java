/*
 * Builds a JChemCache when asked, and reports any failure as PersistenceException.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

public interface JChemCacheFactory {

    JChemCache createCache() throws PersistenceException;
}
