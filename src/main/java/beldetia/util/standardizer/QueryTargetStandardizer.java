package beldetia.util.standardizer;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;

/**
 * Applicable standardizers for types of target (database record) and query.
 * Context: insert to, and search from, a structure data table (or in case of
 * query table, vice-versa).
 * <p>If only a target standardizer is specified, a dedicated query
 * standardizer is automatically generated from the target standardizer.
 *
 * <p>The meaning of the standardizers
 * <ul>
 * <li>The query standardizer is applied to the query structure, except for
 * search types 5 and 6, where the query is standardized as a target.</li>
 * <li>The target standardizer is applied to the target, except in query
 * structure tables, where the query standardizer is applied to the target.</li>
 * <li>Markush structures are only aromatized after their R-logic is cleared.</li>
 * <li>Where no standardizer is available, the structure is simply aromatized.</li>
 * </ul>
 */
public class QueryTargetStandardizer {

    public static class Builder {
        private StructureCollectionType tableType;
        private int searchType;
        private Standardizer targetStandardizer;
        private Standardizer queryStandardizer;

        /**
         * The defaults are the default table type, search type 2 and no standardizers. Each create
         * call builds a new instance from the current settings.
         */
        public Builder() {
            this.tableType = StructureCollectionType.getDefault();
            this.searchType = 2;
            this.targetStandardizer = null;
            this.queryStandardizer = null;
        }

        /**
         * Sets the type of the structure table.
         */
        public Builder tableType(StructureCollectionType tableType) {
            this.tableType = tableType;
            return this;
        }

        /**
         * Sets the search type.
         */
        public Builder searchType(int searchType) {
            this.searchType = searchType;
            return this;
        }

        /**
         * Sets the standardizer applied to targets.
         */
        public Builder targetStandardizer(Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        /**
         * Sets the standardizer applied to queries.
         */
        public Builder queryStandardizer(Standardizer queryStandardizer) {
            this.queryStandardizer = queryStandardizer;
            return this;
        }

        /**
         * Build an instance of a {@link QueryTargetStandardizer}.
         */
        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(
                    tableType, searchType, targetStandardizer, queryStandardizer);
        }

    }

    private final StructureCollectionType tableType;
    private final int searchType;
    private final Standardizer targetStandardizer;
    private final Standardizer queryStandardizer;

    /**
     * Only Builder.create calls this. An explicitly given query standardizer is stored as passed,
     * not copied.
     */
    private QueryTargetStandardizer(
            StructureCollectionType tableType,
            int searchType,
            Standardizer targetStandardizer,
            Standardizer queryStandardizer)
    {
        this.tableType = tableType;
        this.searchType = searchType;
        // When no query standardizer is given, one is derived from the target standardizer. If
        // both are null, both stay null and every structure falls back to plain aromatization.
        if (queryStandardizer == null) {
            this.queryStandardizer = targetStandardizer != null ? 
                    StandardizerUtil.createQueryStandardizer(targetStandardizer) : null;
        } else {
            this.queryStandardizer = queryStandardizer;
        }
        this.targetStandardizer = targetStandardizer;
    }

    /**
     * Copy constructor. Both the query and target standardizers
     * will be copied.
     */
    public QueryTargetStandardizer(QueryTargetStandardizer other) {
        // Each instance gets its own Standardizer objects. The table type and search type are
        // copied as values.
        this.tableType = other.tableType;
        this.searchType = other.searchType;
        this.targetStandardizer = (other.targetStandardizer != null) ?
                new Standardizer(other.targetStandardizer) : null;
        this.queryStandardizer =  (other.queryStandardizer != null) ?
                new Standardizer(other.queryStandardizer) : null;
    }

    /**
     * A copy of the full query standardizer. More details on its
     * content see {@link QueryTargetStandardizer}.
     */
    public Standardizer getQueryStandardizer() {
        // Each call returns a new Standardizer, or null if there is none. Changes the caller makes
        // to it do not reach this instance.
        return queryStandardizer != null ? new Standardizer(queryStandardizer) : null;
    }

    /**
     * A copy of the full target standardizer. More details on its
     * content see {@link QueryTargetStandardizer}.
     */
    public Standardizer getTargetStandardizer() {
        return targetStandardizer != null ? new Standardizer(targetStandardizer) : null;
    }

    /**
     * Aromatization method of target standardizer. Note that the query standardizer
     * may have a different setting! 
     */
    public AromatizationMethod getAromatizationMethod() {
        return StandardizerUtil.getAromatizationMethod(targetStandardizer);
    }

    /**
     * Standardizes the input query in place according to the rules
     * specified in {@link  QueryTargetStandardizer}.
     *
     * @param query the input query molecule which is modified in place by the standardizer
     */
    public void standardizeQuery(Molecule query) {
        // For search types 5 and 6 the query takes the full target path, including Markush
        // detection and reaction mapping.
        if (queryAsTarget()) {
            standardizeAsTarget(query, isMarkushQuery(query));
        } else {
            standardizeAsQuery(query);
        }
    }

    /**
     * Standardizes the input target in place according to the rules
     * specified in {@link  QueryTargetStandardizer}.
     *
     * @param target the input target molecule which is modified in place by the standardizer
     */
    public void standardizeTarget(Molecule target) {
        // In query structure tables the stored records are standardized with the query
        // standardizer, never the target one.
        if (targetAsQuery()) {
            standardizeAsQuery(target);
        } else {
            standardizeAsTarget(target, isMarkushTarget(target));
        }
    }

    /**
     * Check if for searching from query molecules the query is treated, standardized
     * as target (database record, also on target side in var-var search).
     */
    private boolean queryAsTarget() {
        return searchType == 5 ||
                searchType == 6;
    }

    /**
     * Check if the target molecules (database records) are
     * treated, standardized as query.
     */
    private boolean targetAsQuery() {
        return tableType == StructureCollectionType.QUERY_STRUCTURES;
    }

    /**
     * Standardize (or aromatize) a query via the query standardizer
     */
    private void standardizeAsQuery(Molecule mol) {
        standardizeOrAromatize(mol, queryStandardizer);
    }

    /**
     * Standardize a database record (target).
     * See {@link QueryTargetStandardizer}.
     */
    private void standardizeAsTarget(Molecule mol, boolean markush) {
        // The Markush path never uses the target standardizer. It only clears R-logic and applies
        // Markush aromatization.
        if (markush) {
            markushAromatize(mol);
        } else {
            // Reactions get their mapping computed here only when the target standardizer has no
            // mapping action. Without a target standardizer the mapping is computed and then the
            // reaction is aromatized.
            if (mol instanceof RxnMolecule && !hasAutomapperAction(targetStandardizer)) {
                SearchUtil.calculateReactionMapping(mol);
            }
            standardizeOrAromatize(mol, targetStandardizer);
        }
    }

    /**
     * A null standardizer counts as having no mapping action.
     */
    private boolean hasAutomapperAction(Standardizer standardizer) {
        if (standardizer == null) {
            return false;
        }
        StandardizerConfiguration configuration = standardizer.getConfiguration();
        for (StandardizerAction action : configuration.getActions()) {
            if (action instanceof MapReactionAction) {
                return true;
            }
        }
        return false;
    }

    private static void standardizeOrAromatize(Molecule mol, Standardizer standardizer) {
        if (standardizer != null) {
            standardizer.standardize(mol);
        } else {
            aromatize(mol);
        }
    }

    private static boolean isMarkushQuery(Molecule query) {
        // A molecule with no atoms never counts as Markush, so it takes the regular path.
        return query.getAtomCount() > 0 && Supergraph.isMarkushMolecule(query);
    }

    private boolean isMarkushTarget(Molecule target) {
        // In Markush library tables every target counts as Markush, even one with no atoms.
        // Elsewhere the atom-count rule for queries applies. The && groups tighter than ||.
        return tableType == StructureCollectionType.MARKUSH_LIBRARIES ||
                target.getAtomCount() > 0 &&
                        Supergraph.isMarkushMolecule(target);
    }

    private static void aromatize(Molecule mol) {
        mol.aromatize(Molecule.AROM_GENERAL);
    }

    /**
     * The cleaner is called directly, with null parameters, through its protected method. This
     * works because both classes share a package. The R-logic has to be cleared before
     * aromatizing.
     */
    private static void markushAromatize(Molecule mol) {
        // clear the R-logic before the Markush aromatization
        new RLogicCleanerAction(null).standardize1(mol);
        new MarkushAromata().aromatize(mol);
    }
}
