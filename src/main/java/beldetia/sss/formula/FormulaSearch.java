/*
 * Turns formulas into element-to-count maps with a regular expression and compares the target's
 * map with the query's. setQuery must be called before isMatching.
 */
package beldetia.sss.formula;

import beldetia.sss.search.JChemSearchOptions.FormulaSearchTypes;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares a molecule's formula with a query formula, exactly or as a subformula.
 */
public class FormulaSearch {

    /**
     * An uppercase letter, an optional lowercase letter and optional digits; any other characters
     * are skipped, so "C2H6O" gives C=2, H=6, O=1.
     */
    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    private Map<String, Integer> query;

    private int searchType = FormulaSearchTypes.EXACT;

    public void setQuery(String formula) {
        this.query = counts(formula);
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean isMatching(Molecule target) {
        Map<String, Integer> counts = counts(target.getFormula());
        // Any search type other than EXACT is handled as a subformula search.
        if (searchType == FormulaSearchTypes.EXACT) {
            return counts.equals(query);
        }
        for (Map.Entry<String, Integer> e : query.entrySet()) {
            // An element the target lacks counts as 0.
            if (counts.getOrDefault(e.getKey(), 0) < e.getValue()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Integer> counts(String formula) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Matcher m = ELEMENT_COUNT.matcher(formula);
        while (m.find()) {
            // A repeated element is summed: "CH3CH2OH" gives C=2, H=6, O=1.
            counts.merge(m.group(1), m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2)), Integer::sum);
        }
        return counts;
    }
}
