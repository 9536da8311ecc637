package beldetia.sss.search;

public class BaseMolSearch {

    public BaseMolSearch(SearchOptions options) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
