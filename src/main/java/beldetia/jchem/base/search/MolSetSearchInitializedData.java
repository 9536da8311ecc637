/*
 * Holds one standardizer and one JChemSearchOptions object that all threads of a search read. Each
 * option getter asks the options object at call time, so changes to the options after construction
 * show up.
 */
package beldetia.jchem.base.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.standardizer.QueryTargetStandardizer;

/**
 * What every thread of one search shares: the standardizer and the options.
 */
public class MolSetSearchInitializedData {

    private final QueryTargetStandardizer queryTargetStandardizer;

    private final JChemSearchOptions options;

    public MolSetSearchInitializedData(QueryTargetStandardizer queryTargetStandardizer, JChemSearchOptions options) {
        this.queryTargetStandardizer = queryTargetStandardizer;
        this.options = options;
    }

    public QueryTargetStandardizer getQueryTargetStandardizer() {
        return queryTargetStandardizer;
    }

    /**
     * Formula search is on exactly when a formula query is set.
     */
    public boolean isFormulaSearchEnabled() {
        return options.getFormulaSearchQuery() != null;
    }

    public String getFormulaSearchQuery() {
        return options.getFormulaSearchQuery();
    }

    public int getFormulaSearchType() {
        return options.getFormulaSearchType();
    }

    /**
     * This returns the same object as getJchemSearchOptions, typed as SearchOptions.
     */
    public SearchOptions getMolSearchOptions() {
        return options;
    }

    /**
     * Tautomer search counts as on only when the option is 1; 0 and any other value count as off.
     */
    public boolean isTautomerSearch() {
        return options.getTautomerSearch() == 1;
    }

    public JChemSearchOptions getJchemSearchOptions() {
        return options;
    }
}
