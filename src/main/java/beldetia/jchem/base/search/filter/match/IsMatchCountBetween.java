/*
 * Accepts a target when its number of query matches lies between two limits, each either inclusive
 * or exclusive. doAccept turns the limits into an inclusive range and rejects an empty range
 * without matching. When the upper limit is Integer.MAX_VALUE it hands the check to
 * IsMatchCountInRelation with ">=". Otherwise it counts hits from the CachingStructureMatcher only
 * as far as the decision needs.
 */
package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

import java.util.Iterator;

public class IsMatchCountBetween implements SearchFilter {
    /**
     * Lower hitnumber limit.
     */
    private int hitLimitLow;

    /**
     * If true, hit number equal to hitLimitLow is accepted as a match.
     */
    private boolean isLowerLimitIncluded;

    /**
     * Higher hitnumber limit.
     */
    private int hitLimitHigh;

    /**
     * If true, hit number equal to hitLimitHigh is accepted as a match.
     */
    private boolean isHigherLimitIncluded;

    private CachingStructureMatcher matcher;
    
    public IsMatchCountBetween(CachingStructureMatcher matcher, int hitLimitLow, boolean isLowerLimitIncluded, 
            int hitLimitHigh, boolean isHigherLimitIncluded) {
        this.matcher = matcher;
        this.hitLimitLow = hitLimitLow;
        this.isLowerLimitIncluded = isLowerLimitIncluded;
        this.hitLimitHigh = hitLimitHigh;
        this.isHigherLimitIncluded = isHigherLimitIncluded;
    }

    @Override
    public SearchFilterResult accept(int cdId, final Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        try {
            return SearchFilterResult.fromBoolean(doAccept(cdId, target, targetMolIndexEntry));
        } catch (SearchException e) {
            throw new FilterException(e);
        }
    }

    private boolean doAccept(int cdId, Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry)
            throws FilterException, SearchException {
        int foundHits = 0;
        int low = hitLimitLow;
        int high = hitLimitHigh;

        // Exclusive limits become inclusive: lower 2 and upper 5, both exclusive, give the range 3
        // to 4; an upper limit of Integer.MAX_VALUE stays unbounded whether or not it is included.
        if (!isLowerLimitIncluded) {
            low++;
        }
        if (!isHigherLimitIncluded && high != Integer.MAX_VALUE) {
            high--;
        }
        // An empty range, such as exclusive 2 to exclusive 3 which becomes 3 to 2, fails without
        // running the matcher.
        if (low > high) {
            return false;
        }
        if (high == Integer.MAX_VALUE) {
            return new IsMatchCountInRelation(matcher, ">=", low).accept(cdId, target, targetMolIndexEntry, false).isHit();
        }
        // One hit past high is enough to show the count is too large: for the range 3 to 4 at most
        // 5 hits are read, and 5 fails the final check.
        int hitToCollect = high + 1;
        Iterator<SearchHit> matches = matcher.match(target.get());
        for ( ; matches.hasNext() && foundHits < hitToCollect; foundHits++) {
            matches.next();
        }
        return (low <= foundHits && foundHits <= high);
    }
}
