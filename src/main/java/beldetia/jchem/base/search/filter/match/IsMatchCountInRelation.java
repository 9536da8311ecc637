/*
 * Accepts a target when its number of query matches satisfies one of the relations "=", "<", "<=",
 * ">" or ">=" against hitLimit. doAccept reads hits from the CachingStructureMatcher only until
 * the outcome is settled, then compares that count with hitLimit.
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

public class IsMatchCountInRelation implements SearchFilter {
    private String relation;
    private int hitLimit;
    private CachingStructureMatcher matcher;
    
    public IsMatchCountInRelation(CachingStructureMatcher matcher, String relation, int hitLimit) {
        this.matcher = matcher;
        this.relation = relation;
        this.hitLimit = hitLimit;
    }
    
    @Override
    public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target,
                                     MolIndexEntry targetMolIndexEntry, boolean isNonHitCollected) throws FilterException {
        try {
            return SearchFilterResult.fromBoolean(doAccept(target.get()));
        } catch (SearchException e) {
            throw new FilterException(e);
        }
    }

    private boolean doAccept(ChemicalStructure target) throws SearchException {
        int foundHits = 0;
        
        int hitToCollect;
        // Relations that must tell hitLimit apart from hitLimit+1 read one extra hit, while for
        // "<" and ">=" reaching hitLimit already decides: with ">" and limit 2 reading stops at 3
        // hits, which passes, and with "<" and limit 2 it stops at 2, which fails.
        if (relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
            hitToCollect = hitLimit + 1;
        } else if (relation.equals("<") || relation.equals(">=")) {
            hitToCollect = hitLimit;
        } else {
            // Any other relation string fails before matching starts; accept rethrows this
            // SearchException as a FilterException.
            throw new SearchException("Illegal relation parameter\"" + relation + "\".");
        }
        Iterator<SearchHit> matches = matcher.match(target);
        while (matches.hasNext()) {
            matches.next();
            // The check runs after counting, so with hitToCollect 0 one hit is still read when
            // there is one; ">=" 0 then passes and "<" 0 fails.
            if (++foundHits >= hitToCollect) {
                break;
            }
        }
        if (relation.equals("=")) {
            return foundHits == hitLimit;
        }
        if (relation.equals("<")) {
            return foundHits < hitLimit;
        }
        if (relation.equals("<=")) {
            return foundHits <= hitLimit;
        }
        if (relation.equals(">")) {
            return foundHits > hitLimit;
        }
        if (relation.equals(">=")) {
            return foundHits >= hitLimit;
        }
        throw new IllegalArgumentException("Illegal relation: " + relation);
    }

}
