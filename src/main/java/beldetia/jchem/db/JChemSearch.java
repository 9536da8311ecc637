/*
 * Collects the search inputs through setters and does the whole search in run, which reads the
 * connection handler, structure table and query set beforehand. run builds the table's metadata
 * and gets a cache through the shared CachePool. It refreshes the cache from the database and
 * wraps it in a TargetCollection limited to the filter ids. It then picks a standardizer and hands
 * everything to MolSetSearch. The hit ids are kept and returned by getResults until the next run
 * replaces them.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.standardizer.Standardizer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

/**
 * Searches a structure table: through the table's metadata and cache to its targets, which
 * MolSetSearch screens and filters. In cartridge mode the structures are read through the
 * structure index table and its column, and the table's properties are the index table's.
 */
public class JChemSearch {

    /**
     * A non-null cartridgeTable switches both the property lookups and the structure reads to the
     * index table.
     */
    private final String cartridgeTable;
    private final String cartridgeColumn;
    private ConnectionHandler conh;
    private String structureTable;
    private JChemSearchOptions options = new JChemSearchOptions(2);
    private Molecule query;
    private int[] filterIds;
    private String standardizerConfig;
    /**
     * Starts as an empty array, so getResults before any run returns no hits rather than null.
     */
    private int[] results = new int[0];

    public JChemSearch() {
        this(null, null);
    }

    public JChemSearch(String cartridgeTable, String cartridgeColumn) {
        this.cartridgeTable = cartridgeTable;
        this.cartridgeColumn = cartridgeColumn;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTable(String tableName) {
        this.structureTable = tableName;
    }

    public void setSearchOptions(JChemSearchOptions options) {
        this.options = options;
    }

    public void setQueryStructure(Molecule query) {
        this.query = query;
    }

    /** Only these rows are searched; null searches every row. */
    public void setFilterIDList(int[] ids) {
        this.filterIds = ids;
    }

    /** The standardizer of the search; null or empty for the table's own. */
    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    public void run() throws Exception {
        boolean indexTable = cartridgeTable != null;
        DatabaseProperties props = new DatabaseProperties(conh, indexTable);
        TargetCollectionMetaData metaData = new TargetCollectionMetaData(props, structureTable);
        CachePool pool = CachePool.getInstance();
        // Only Markush library tables give the cache descriptor names; every other table type
        // builds it with none.
        String[] descriptors = metaData.getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES
                ? MarkushTableInfo.getMarkushDescriptorNames() : new String[0];
        JChemCache cache = ComposingCacheFactory.createCache(pool, metaData,
                new ComposingCacheFactory.DefaultJChemCacheFactory(pool, conh, metaData, descriptors, null,
                        cartridgeTable, cartridgeColumn, true));
        // Refreshed before the TargetCollection is built, because that collection copies the
        // cache's row positions only once.
        cache.update(conh);
        TargetCollection targets = new TargetCollection(conh, metaData, cache, filterIds, cartridgeTable,
                cartridgeColumn);
        // A blank or whitespace-only override falls back to the table's stored config, and to
        // TableInfo's default when the table has none.
        String config = standardizerConfig != null && !standardizerConfig.trim().isEmpty() ? standardizerConfig
                : metaData.getStandardizerConfig();
        QueryTargetStandardizer standardizer = new QueryTargetStandardizer.Builder()
                .tableType(metaData.getCollectionType()).searchType(options.getSearchType())
                .targetStandardizer(new Standardizer(config != null ? config : TableInfo.DEFAULT_STANDARDIZER_CONFIG))
                .create();
        // The last argument clamps the available processor count to the range 1..4: 8 processors
        // give 4, 2 give 2, and 1 gives 1.
        MolSetSearch search = new MolSetSearch(targets, metaData, new MolSetSearchInitializedData(standardizer, options),
                new ConfigurationContext(conh, metaData.getQualifiedCollectionName()),
                Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
        results = search.search(query);
    }

    /** The cd_ids of the hits of the last run, ascending. */
    public int[] getResults() {
        return results;
    }
}
