package beldetia.jchem.base.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.standardizer.QueryTargetStandardizer;

public class MolSetSearchInitializedData {

    public QueryTargetStandardizer getQueryTargetStandardizer() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public boolean isFormulaSearchEnabled() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public String getFormulaSearchQuery() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public int getFormulaSearchType() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public SearchOptions getMolSearchOptions() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public boolean isTautomerSearch() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public JChemSearchOptions getJchemSearchOptions() { throw new UnsupportedOperationException("not yet: the search issue"); }
}
