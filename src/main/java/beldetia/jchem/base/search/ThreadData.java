/*
 * Bundles the objects one thread of a molecule-set search needs and builds them all in the
 * constructor: a standardizer built from the shared one, an optional formula search, a structure
 * search, and a SearchFilter chain assembled around a CachingStructureMatcher for the query. Every
 * field is final and only read through getters, so an instance does not change after construction.
 * The formula search exists only when the initialized data enables it. A failing filter assembly
 * aborts construction with a DatabaseSearchException.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterLineAssembler;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.search.BaseMolSearch;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadData {

    private static final Logger LOG = Logger.getLogger(ThreadData.class.getName());

    private final SearchFilter theFilter;

    private final FormulaSearch formulaSearch;

    private final BaseMolSearch molSearch;

    private final int threadId;

    private final TargetCollection targetCollection;

    private final MolSetSearchTimeRelated timeRelated;

    private final MolSetSearchInitializedData initializedData;

    private final QueryTargetStandardizer qtStandardizer;

    private final ConfigurationContext configContext;

    private final int threadCount;

    /**
     * Requires a non-null initializedData, since its settings drive each object created here;
     * targetCollection, timeRelated, configContext and the two ints are stored as given.
     */
    public ThreadData(TargetCollection targetCollection,
            MolSetSearchTimeRelated timeRelated, int threadId,
            MolSetSearchInitializedData initializedData, Molecule queryMol,
            ConfigurationContext configContext, int threadCount)
            throws DatabaseSearchException {
        this.targetCollection = targetCollection;
        this.threadId = threadId;
        this.timeRelated = timeRelated;
        this.initializedData = initializedData;
        this.threadCount = threadCount;
        // Each ThreadData gets its own QueryTargetStandardizer instance, constructed from the one
        // held in initializedData.
        this.qtStandardizer = new QueryTargetStandardizer(initializedData.getQueryTargetStandardizer());
        // When formula search is disabled the field stays null, so callers of getFormulaSearch
        // must check for null.
        if (initializedData.isFormulaSearchEnabled()) {
            formulaSearch = new FormulaSearch();
            formulaSearch.setQuery(initializedData.getFormulaSearchQuery());
            formulaSearch.setSearchType(initializedData.getFormulaSearchType());
        } else {
            formulaSearch = null;
        }
        molSearch = new BaseMolSearch(initializedData.getMolSearchOptions());
        // A null query is replaced by an empty Molecule so that clone() and the matcher below
        // always have an object to work with.
        if (queryMol == null) {
            queryMol = new Molecule();
        }
        Molecule queryMolecule = queryMol.clone();
        
        // The matcher and the assembled filter both receive queryMolecule, the result of clone(),
        // not the queryMol object that was passed in.
        CachingStructureMatcher matcher = new CachingStructureMatcher(queryMolecule, molSearch, initializedData.isTautomerSearch());
        try {
            theFilter = FilterLineAssembler.assemble(targetCollection, initializedData.getJchemSearchOptions(), queryMolecule, matcher, configContext, initializedData);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            throw new DatabaseSearchException("Invalid filter configuration", e);
        }
        this.configContext = configContext;
    }
    
    public TargetCollection getTargetCollection() {
        return targetCollection;
    }

    public BaseMolSearch getMolSearch() {
        return molSearch;
    }

    public int getThreadId() {
        return threadId;
    }

    public MolSetSearchTimeRelated getTimeRelated() {
        return timeRelated;
    }

    public MolSetSearchInitializedData getInitializedData() {
        return initializedData;
    }

    public QueryTargetStandardizer getQtStandardizer() {
        return qtStandardizer;
    }

    public SearchFilter getTheFilter() {
        return theFilter;
    }

    public FormulaSearch getFormulaSearch() {
        return formulaSearch;
    }

    public ConfigurationContext getConfigContext() {
        return configContext;
    }

    public int getThreadCount() {
        return threadCount;
    }

}
