package beldetia.sss.search;

public class JChemSearchOptions extends SearchOptions {

    public JChemSearchOptions(int searchType) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public int getSearchType() { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setTautomerSearch(int tautomerSearch) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
