/*
 * Runs one query against a target collection on several threads. search clones and standardizes
 * the query, then builds one screen comparator from its hashed fingerprint, adding a tautomer hash
 * for search type 5 with tautomer search on. It then starts threadCount tasks on a new pool; task
 * t takes targets t, t+threadCount, t+2·threadCount and so on. A task loads and standardizes a
 * target only when the formula check or the filter asks for it, and adds accepted ids to a
 * synchronized list, which search sorts after every task has finished.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.ScreenComparatorFactory;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Searches the targets of a collection with one query: the query is standardized and screened
 * against each target's screening data, and the targets that pass go through the filter line of
 * a ThreadData, one per thread.
 */
public class MolSetSearch {

    private final TargetCollection targets;
    private final TargetCollectionMetaData metaData;
    private final MolSetSearchInitializedData initializedData;
    private final ConfigurationContext configContext;
    private final int threadCount;

    public MolSetSearch(TargetCollection targets, TargetCollectionMetaData metaData,
            MolSetSearchInitializedData initializedData, ConfigurationContext configContext, int threadCount) {
        this.targets = targets;
        this.metaData = metaData;
        this.initializedData = initializedData;
        this.configContext = configContext;
        this.threadCount = threadCount;
    }

    /**
     * The ids of the hits, ascending.
     */
    public int[] search(Molecule query) throws DatabaseSearchException {
        JChemSearchOptions options = initializedData.getJchemSearchOptions();
        // A null query becomes an empty Molecule, and standardization works on a clone instead of
        // the caller's object.
        Molecule q = query == null ? new Molecule() : query.clone();
        initializedData.getQueryTargetStandardizer().standardizeQuery(q);
        final ScreenComparator<? super FullScreenDataDescriptor> screen;
        try {
            // The fingerprint is sized from the collection's metadata, so it lines up with the
            // stored screening data.
            int[] fingerprint = q.getFingerprint(metaData.getNumberOfChemicalHashedFPColumns(),
                    metaData.getNumberOfOnes(), metaData.getNumberOfEdges());
            // The tautomer hash is computed only for search type 5 with tautomer search on;
            // otherwise null is passed.
            int[] tautomerHash = options.getSearchType() == 5 && initializedData.isTautomerSearch()
                    ? new int[] {UpdateHandler.getTautomerHash(q)} : null;
            screen = ScreenComparatorFactory.fromScreenParameters(metaData, options, tautomerHash, fingerprint,
                    null, options.getSearchType() == 5);
        } catch (Exception e) {
            throw new DatabaseSearchException("Cannot screen with the query: " + e.getMessage(), e);
        }
        // All threads share one time-related object through their ThreadData.
        MolSetSearchTimeRelated timeRelated = new MolSetSearchTimeRelated();
        // The list is synchronized because the threads add to it concurrently.
        final List<Integer> hits = Collections.synchronizedList(new ArrayList<Integer>());
        // Each search gets its own pool, and the finally block shuts it down.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            List<Future<?>> futures = new ArrayList<Future<?>>();
            for (int t = 0; t < threadCount; t++) {
                // Each task gets its own ThreadData with its index and the thread count, which
                // searchPart uses to stride through the targets.
                final ThreadData data = new ThreadData(targets, timeRelated, t, initializedData, q, configContext,
                        threadCount);
                futures.add(executor.submit(() -> {
                    searchPart(data, screen, hits);
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                // The futures are waited on in order, so the first failing task found ends the
                // wait; shutdown does not interrupt tasks still running.
                future.get();
            }
        } catch (DatabaseSearchException e) {
            throw e;
        } catch (Exception e) {
            // For an ExecutionException the cause is the task's own exception, so that becomes the
            // cause; an InterruptedException has no cause and is passed on itself.
            throw new DatabaseSearchException("Search failed: " + e.getMessage(), e.getCause() != null ? e.getCause() : e);
        } finally {
            executor.shutdown();
        }
        int[] result = new int[hits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = hits.get(i);
        }
        // Sorting is needed because tasks add hits in any order; for example, 7, 2, 5 becomes 2,
        // 5, 7.
        java.util.Arrays.sort(result);
        return result;
    }

    private static void searchPart(final ThreadData data, ScreenComparator<? super FullScreenDataDescriptor> screen,
            List<Integer> hits) throws Exception {
        TargetCollection collection = data.getTargetCollection();
        // With 3 threads, thread 1 visits targets 1, 4, 7 and so on, so each target is handled by
        // exactly one thread.
        for (int i = data.getThreadId(); i < collection.size(); i += data.getThreadCount()) {
            // The screen works on stored descriptor data, so a rejected target is never loaded.
            if (!screen.screen(collection.getDescriptor(i))) {
                continue;
            }
            final int id = collection.getId(i);
            // memoize loads and standardizes a target at most once, even when both the formula
            // check and the filter ask for it; checked exceptions are wrapped in
            // IllegalStateException, which fails the task.
            Supplier<ChemicalStructure> target = Suppliers.memoize(() -> {
                try {
                    Molecule mol = collection.loadStructure(id);
                    data.getQtStandardizer().standardizeTarget(mol);
                    return new ChemicalStructure(mol);
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
            // The formula check runs before the filter, and any target it rejects is not passed to
            // the filter.
            if (data.getFormulaSearch() != null && !data.getFormulaSearch().isMatching(target.get().asMolecule())) {
                continue;
            }
            if (data.getTheFilter().accept(id, target, null, false).isHit()) {
                hits.add(id);
            }
        }
    }
}
