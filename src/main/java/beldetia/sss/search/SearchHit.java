package beldetia.sss.search;

/**
 * One match of a query in a target: for each query atom, the index of the target atom it maps
 * to.
 */
public class SearchHit {

    private final int[] mapping;

    public SearchHit(int[] mapping) {
        this.mapping = mapping;
    }

    public int[] getMapping() {
        return mapping;
    }
}
