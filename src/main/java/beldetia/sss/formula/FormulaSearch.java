package beldetia.sss.formula;

public class FormulaSearch {

    public void setQuery(String query) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setSearchType(int searchType) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
