/*
 * Picks, once in the constructor, the cache positions that pass the optional id filter, so callers
 * address targets as 0..size()-1 while getId and getDescriptor read through to the cache at the
 * mapped position. The position list is fixed at construction, so rows the cache gains later are
 * not seen. Loading a structure is a separate path: it asks the SQL retriever for a single row's
 * structure column and parses the value into a Molecule.
 */
package beldetia.jchem.base.storage.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The targets of a search: the rows of a table's cache, or only those of a filter id list, with
 * their screening data; their structures are read from the table (through its index table in
 * cartridge mode) when a filter asks for them.
 */
public class TargetCollection {

    private final JChemCache cache;
    /**
     * Holds cache positions, not cd_ids, kept in ascending cache order; position i of this
     * collection is indexes.get(i) in the cache.
     */
    private final List<Integer> indexes = new ArrayList<Integer>();
    private final SqlStructureRecordRetriever retriever;
    private final String structureField;

    public TargetCollection(ConnectionHandler conh, TargetCollectionMetaData metaData, JChemCache cache,
            int[] filterIds, String indexedTableName, String indexedColumnName) throws PersistenceException {
        this.cache = cache;
        // A null set means no filter. A set turns each membership test into a hash lookup instead
        // of a scan of filterIds, and duplicate ids collapse into one.
        Set<Integer> wanted = null;
        if (filterIds != null) {
            wanted = new HashSet<Integer>();
            for (int id : filterIds) {
                wanted.add(id);
            }
        }
        // For example, cache ids [5, 9, 12] with filterIds {12, 5} give indexes [0, 2], so size()
        // is 2 and getId(1) is 12.
        for (int i = 0; i < cache.size(); i++) {
            if (wanted == null || wanted.contains(cache.getId(i))) {
                indexes.add(i);
            }
        }
        retriever = new SqlStructureRecordRetriever(conh, metaData.getQualifiedCollectionName(), indexedTableName);
        // In cartridge mode the structure is read from the index table's column, qualified with
        // that table's name; otherwise it is read from CD_STRUCTURE.
        structureField = indexedTableName != null ? indexedTableName + "." + indexedColumnName : "CD_STRUCTURE";
    }

    public int size() {
        return indexes.size();
    }

    public int getId(int i) {
        return cache.getId(indexes.get(i));
    }

    public FullScreenDataDescriptor getDescriptor(int i) {
        return cache.getDescriptor(indexes.get(i));
    }

    /** The stored structure of a row. */
    public synchronized Molecule loadStructure(int id) throws PersistenceException {
        // Takes a cd_id, not a collection position; the method is synchronized, so only one thread
        // at a time uses the shared retriever.
        IntVector ids = new IntVector();
        ids.add(id);
        CloseableExIterator<StructureRecord, PersistenceException> records =
                retriever.getRecordIterator(ids, Collections.singletonList(structureField), false, false);
        try {
            if (!records.hasNext()) {
                throw new PersistenceException("No row with cd_id " + id, null);
            }
            Object value = records.next().getValue(structureField);
            // A byte array is imported as binary; any other value is cast to String and imported
            // as text.
            return value instanceof byte[] ? MolImporter.importMol((byte[]) value) : MolImporter.importMol((String) value);
        } catch (beldetia.formats.MolFormatException e) {
            throw new PersistenceException("Unreadable structure at cd_id " + id, e);
        } finally {
            // Closed in finally, so the iterator is released on success, on a missing row and on a
            // parse failure alike.
            records.close();
        }
    }
}
