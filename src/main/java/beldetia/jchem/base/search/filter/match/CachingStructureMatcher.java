package beldetia.jchem.base.search.filter.match;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import com.beldetia.search.model.ChemicalStructure;
import java.util.Iterator;

public class CachingStructureMatcher {

    public CachingStructureMatcher(Molecule query, BaseMolSearch search, boolean tautomerSearch) {
        throw new UnsupportedOperationException("not yet: the search issue");
    }

    public boolean isMatching(ChemicalStructure target) throws SearchException { throw new UnsupportedOperationException("not yet: the search issue"); }

    public Iterator<SearchHit> match(ChemicalStructure target) throws SearchException { throw new UnsupportedOperationException("not yet: the search issue"); }
}
