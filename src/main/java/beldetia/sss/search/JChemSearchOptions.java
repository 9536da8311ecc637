package beldetia.sss.search;

/**
 * The options of a search in a structure table: the match options, and the filters applied to
 * the matching rows (a chemical terms expression; a molecular formula).
 */
public class JChemSearchOptions extends SearchOptions {

    private String chemTermsFilter;
    private boolean ignoreChemTermsErrors;
    private String formulaSearchQuery;
    private int formulaSearchType = FormulaSearchTypes.EXACT;

    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    /** A chemical terms expression each hit must make true; null for none. */
    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public void setChemTermsFilter(String chemTermsFilter) {
        this.chemTermsFilter = chemTermsFilter;
    }

    /** Whether a row the expression cannot be evaluated on is a non-hit rather than an error. */
    public boolean isIgnoreChemTermsErrors() {
        return ignoreChemTermsErrors;
    }

    public void setIgnoreChemTermsErrors(boolean ignoreChemTermsErrors) {
        this.ignoreChemTermsErrors = ignoreChemTermsErrors;
    }

    /** A molecular formula each hit must have (see FormulaSearchTypes); null for none. */
    public String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    public int getFormulaSearchType() {
        return formulaSearchType;
    }

    public void setFormulaSearch(String query, int type) {
        this.formulaSearchQuery = query;
        this.formulaSearchType = type;
    }

    /** The kinds of formula search. */
    public interface FormulaSearchTypes {
        /** The hit's formula is the query formula. */
        int EXACT = 1;
        /** The hit has at least the query formula's atoms. */
        int SUBFORMULA = 2;
    }
}
