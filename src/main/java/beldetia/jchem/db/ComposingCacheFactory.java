/*
 * Builds fingerprint caches for structure collections and hands them out through a CachePool. The
 * static createCache asks the pool for the cache matching a collection's repository UUID,
 * qualified name and validity timestamp, and passes along a factory that is invoked if the pool
 * has to build a new cache. DefaultJChemCacheFactory is such a factory: it derives the number of
 * fingerprint columns from the collection metadata, then creates a MarkushCache for Markush
 * libraries or a GeneralCache for every other collection type. The static helpers derive the
 * Markush descriptor table names and descriptor parameters that a Markush cache needs.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.search.JChemCacheFactory;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.GeneralCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cache.MarkushCache;
import beldetia.util.ConnectionHandler;

import com.beldetia.util.BinaryDataUtil;

import java.sql.SQLException;

/**
 * This class is responsible for creating the cache
 * classes, separating Markush and generic structure caches.
 * The main method is {@link #createCache(CachePool, TargetCollectionMetaData, JChemCacheFactory) createCache()}
 * which returns the cache to use.
 * 
 *
 */
public class ComposingCacheFactory {

    /**
     * Holds everything needed to build one cache, so the pool can defer construction until no
     * matching cache exists.
     */
    public static class DefaultJChemCacheFactory implements JChemCacheFactory {

        private final CachePool cachePool;
        private final ConnectionHandler connectionHandler;
        private final TargetCollectionMetaData metaData;
        private final String[] mdDescriptors;
        /**
         * A nullable Boolean that is passed unchanged to the cache constructor.
         */
        private final Boolean pinned;
        private final String indexedTableName;
        private final String indexedColumnName;
        private final boolean registrationNeeded;

        public DefaultJChemCacheFactory(CachePool cachePool,
                ConnectionHandler connectionHandler,
                TargetCollectionMetaData metaData,
                String[] mdDescriptors,
                Boolean pinned,
                String indexedTableName,
                String indexedColumnName,
                boolean registrationNeeded) {
            this.cachePool = cachePool;
            this.connectionHandler = connectionHandler;
            this.metaData = metaData;
            this.mdDescriptors = mdDescriptors;
            this.pinned = pinned;
            this.indexedTableName = indexedTableName;
            this.indexedColumnName = indexedColumnName;
            this.registrationNeeded = registrationNeeded;
        }

        /**
         * The column count is the int count for the chemical fingerprint bits plus the structural
         * fingerprint columns. The collection type picks the cache class, and only Markush
         * libraries also get descriptor tables.
         */
        @Override
		public JChemCache createCache() throws PersistenceException {
			try {
                int cfpColumnCount = getCfpColumnCount();
                int fpColumnCount = calculateTableFPColumnCount(cfpColumnCount);

                switch (metaData.getCollectionType()) {
				case MARKUSH_LIBRARIES:
                    return new MarkushCache(connectionHandler,
                            metaData, fpColumnCount, cachePool,
                            getMarkushDescriptorTables(metaData.getQualifiedCollectionName(), mdDescriptors),
                            pinned, indexedTableName, indexedColumnName, registrationNeeded);
                default:
                    return new GeneralCache(connectionHandler,
                            metaData, fpColumnCount, cachePool,
                            pinned, indexedTableName, indexedColumnName, registrationNeeded);
                }
            } catch (PersistenceException pe) {
                // A PersistenceException passes through unwrapped, while any other exception, such
                // as an SQLException or DatabaseSearchException, is wrapped so that the method
                // meets the interface's throws clause.
                throw pe;
            } catch (Exception e) {
				throw new PersistenceException(e);
            }
		}

        private int calculateTableFPColumnCount(int cfpColumnCount)
                throws SQLException, DatabaseSearchException {
            return cfpColumnCount + metaData.getNumberOfStructuralFPColumns();
        }

        private int getCfpColumnCount() throws SQLException,
                DatabaseSearchException {
            int numberOfBits = metaData.getNumberOfBits();
            // Integer.MIN_VALUE marks a collection whose metadata has no fingerprint size, and no
            // cache can be sized without one.
            if (numberOfBits== Integer.MIN_VALUE) {
                throw new DatabaseSearchException("No fingerprint information for "
                        + metaData.getQualifiedCollectionName()
                        + "\n Run \"jcman -t\"" + " or check the "
                        + DatabaseProperties.DEFAULT_PROPERTY_TABLE
                        + " table for structure tables");
            }
            return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        }
	}

	/**
	 * Return the cache of the registered structureTable. If such a cache does
	 * not exist, it will be created & registered.
	 * 
	 * @param jchemCacheFactory
	 * 			the factory creating the cache if it does not exist yet
	 * @return the cache
     * @throws DatabaseSearchException 
     * @throws SQLException 
     * @throws PersistenceException 
     * @see CachePool
	 */
	static public JChemCache createCache(CachePool cachePool, TargetCollectionMetaData metaData, final JChemCacheFactory jchemCacheFactory) throws PersistenceException, SQLException, DatabaseSearchException {
		// The anonymous factory only forwards to jchemCacheFactory, so the supplied factory runs
		// only when the pool calls it.
		return cachePool.getOrCreateCache(
                metaData.getRepositoryMetaDataUUID(),
                metaData.getQualifiedCollectionName(),
				metaData.getValidityTimestamp(), new JChemCacheFactory() {
					@Override
					public JChemCache createCache() throws PersistenceException {
						return jchemCacheFactory.createCache();
					}
				});
	}

	/**
	 * Returns the markush descriptor table names.
	 * 
	 * @param strucTableName
	 * 			The name of the structure table.
	 * @param mdDescriptors
	 * 			array of the descriptor names
	 * 
	 * @return
	 * 		an array of qualified descriptor table names.
	 */
	static public String[] getMarkushDescriptorTables(String strucTableName, String[] mdDescriptors) {
		// The output keeps the order of mdDescriptors: two descriptor names give two table names,
		// each built by PersistenceUtil.getMdTableName from the structure table name and that
		// descriptor; an empty array gives an empty result.
		String[] tables = new String[mdDescriptors.length];

		for (int ix = 0; ix < mdDescriptors.length; ix++) {
			tables[ix] = PersistenceUtil.getMdTableName(strucTableName, mdDescriptors[ix]);
		}
		return tables;
	}
	
    /**
     * Builds one parameter object per descriptor name from MarkushTableInfo, in the same order,
     * from the MD settings the collection metadata stores under that name.
     */
    public static MarkushDescriptorParameters[] getMarkushDescriptorParameters(TargetCollectionMetaData metaData)
            throws MDParametersException, PersistenceException {
        String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
        int descLength = markushDescriptorNames.length;
        MarkushDescriptorParameters[] markushDescriptorParameters = new MarkushDescriptorParameters[descLength];
        StructureCollectionMdMetaData mdMetaData;
        for (int descIndex = 0; descIndex < descLength; descIndex++) {
            mdMetaData = metaData.getMdMetaData(markushDescriptorNames[descIndex]);
            markushDescriptorParameters[descIndex] = new MarkushDescriptorParameters(mdMetaData
                    .getMDSettings());
        }
        return markushDescriptorParameters;
    }
}
