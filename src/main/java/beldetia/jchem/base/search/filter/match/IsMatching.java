/*
 * A SearchFilter that turns the shared CachingStructureMatcher's isMatching answer for the
 * supplied structure into the filter result. The matcher must be non-null, and any exception
 * raised while getting the structure or matching it is rethrown as a FilterException.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

public class IsMatching implements SearchFilter {

    private CachingStructureMatcher matcher;

    public IsMatching(CachingStructureMatcher matcher) {
        Preconditions.checkNotNull(matcher);
        
        this.matcher = matcher;
    }
    
    @Override
    public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target,
                                     MolIndexEntry targetMolIndexEntry, boolean isNonHitCollected) throws FilterException {
        try {
            return SearchFilterResult.fromBoolean(matcher.isMatching(target.get()));
        } catch (Exception e) {
            throw new FilterException(e);
        }
    }

}
