package beldetia.sss.search;

/**
 * How structures are matched: 2 substructure, 5 duplicate (whole-structure identity), 6
 * superstructure; tautomer search 1 compares tautomers as equal in duplicate search.
 */
public class SearchOptions {

    private final int searchType;

    private int tautomerSearch;

    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int tautomerSearch) {
        this.tautomerSearch = tautomerSearch;
    }
}
