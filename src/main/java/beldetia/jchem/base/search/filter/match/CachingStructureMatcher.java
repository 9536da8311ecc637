package beldetia.jchem.base.search.filter.match;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.Iterator;
import java.util.List;

/**
 * Matches one query against targets, keeping the matches of the last target so that the filters
 * of a line that ask about the same target match it once. Whether tautomers count as equal is
 * the search options' tautomer setting.
 */
public class CachingStructureMatcher {

    private final BaseMolSearch search;

    private ChemicalStructure lastTarget;

    private List<SearchHit> lastHits;

    public CachingStructureMatcher(Molecule query, BaseMolSearch search, boolean tautomerSearch) {
        this.search = search;
        try {
            search.setQuery(query);
        } catch (SearchException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean isMatching(ChemicalStructure target) throws SearchException {
        return match(target).hasNext();
    }

    public synchronized Iterator<SearchHit> match(ChemicalStructure target) throws SearchException {
        if (target != lastTarget) {
            lastHits = search.findAll(target.asMolecule());
            lastTarget = target;
        }
        return lastHits.iterator();
    }
}
