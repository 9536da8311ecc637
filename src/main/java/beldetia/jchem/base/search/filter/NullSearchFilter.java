/*
 * A SearchFilter that reports every target as a hit without calling the structure supplier or
 * reading its other arguments; INSTANCE is a shared instance for use as a pass-through filter.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

public class NullSearchFilter implements SearchFilter {

    public static final NullSearchFilter INSTANCE = new NullSearchFilter(); 
    
    @Override
    public SearchFilterResult accept(int cdId,
            Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        return SearchFilterResult.HIT;
    }

}
