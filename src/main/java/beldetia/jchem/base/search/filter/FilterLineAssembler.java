/*
 * Collects the filters into a list in a fixed order and returns one SearchFilter lambda over that
 * list. The lambda asks each filter in turn and stops at the first non-hit. The chemical terms
 * columns are read from the database once, when the line is assembled, not for each target.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.chemterm.ChemTermFilter;
import beldetia.jchem.base.search.filter.chemterm.ChemTermSubstitution;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.search.filter.match.IsMatching;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the line of filters a target must pass in a search: the structure match, then the
 * chemical terms filter when the options carry one. A target is a hit when every filter says so.
 */
public class FilterLineAssembler {

    public static SearchFilter assemble(TargetCollection targetCollection, JChemSearchOptions options, Molecule query,
            CachingStructureMatcher matcher, ConfigurationContext configContext,
            MolSetSearchInitializedData initializedData) throws FilterException {
        final List<SearchFilter> line = new ArrayList<SearchFilter>();
        // The structure match always comes first, so the chemical terms expression is evaluated
        // only for targets that already match.
        line.add(new IsMatching(matcher));
        if (options.getChemTermsFilter() != null) {
            try {
                String[] columns = new DatabaseProperties(configContext.getConnectionHandler(), false)
                        .getChemTermColumns(configContext.getTableName());
                line.add(new ChemTermFilter(options.isIgnoreChemTermsErrors(), new ChemTermSubstitution(
                        configContext.getConnectionHandler(), configContext.getTableName(), columns),
                        options.getChemTermsFilter()));
            } catch (Exception e) {
                // Any exception from reading the column list, preparing the row lookup or
                // compiling the expression reaches the caller as one FilterException.
                throw new FilterException(e);
            }
        }
        // The line always holds the structure match, so a target is a HIT only when every filter
        // in it accepted the target.
        return (cdId, target, entry, isNonHitCollected) -> {
            for (SearchFilter filter : line) {
                if (!filter.accept(cdId, target, entry, isNonHitCollected).isHit()) {
                    return SearchFilterResult.NOT_HIT;
                }
            }
            return SearchFilterResult.HIT;
        };
    }
}
