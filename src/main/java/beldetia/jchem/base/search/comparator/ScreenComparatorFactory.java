/*
 * Builds the screening comparators that compare a query's screen data with target descriptors.
 * fromFingerprintsOnly pairs a screen-handler comparator with a fingerprint comparator when a
 * query descriptor is given and both the screen options and the handler can be built from the
 * search options; otherwise it returns the fingerprint comparator alone. fromScreenParameters
 * returns a single comparator: a tautomer hash comparator when that hash is present, otherwise a
 * molecule or a reaction fingerprint comparator, chosen by the collection type in the metadata.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerCreator;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenComparatorFactory {

    private static final Logger LOG = Logger.getLogger(ScreenComparatorFactory.class.getName());

    /**
     * fingerprints must hold at least two arrays; index 1 and index 0 take the places that
     * fingerprint and fingerprintWithoutRings take in fromScreenParameters, with the
     * superstructure and full-search flags both false.
     */
    public static ScreenComparator<? super FullScreenDataDescriptor> fromFingerprintsOnly(int[][] fingerprints, byte[] queryDescriptor, SearchOptions searchOptions) {
        boolean noHandlerAvailable = true;
        ScreenHandlerBytes handlerBytes = null;
        ScreenOptions screenOptions = null;
        if (queryDescriptor != null) {
            try {
                screenOptions = new DefaultScreenOptions(searchOptions);
                // The flag is cleared before the handler is constructed, so if
                // constructScreenHandler throws, the catch sets it back to true and the composite
                // branch is skipped.
                noHandlerAvailable = false;
                handlerBytes = ScreenHandlerCreator.constructScreenHandler().getBytesHandler();
            } catch (Exception e) {
                // Only the search options are logged, at FINER; the exception itself is dropped.
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Unsupported search options: " + searchOptions);
                }
                noHandlerAvailable = true;
            }
        }
        ScreenComparator<FingerprintWithRingInfoDescriptor> compFingerprint = new ScreenFingerprintComparator(fingerprints[1], fingerprints[0], false, false);
        if (!noHandlerAvailable) {

            // The handler comparator is added first and the fingerprint comparator second.
            CompositeScreenComparator<FullScreenDataDescriptor> comparator = new CompositeScreenComparator<FullScreenDataDescriptor>();
            comparator.add(new ScreenHandlerComparator(queryDescriptor, handlerBytes, screenOptions));
            comparator.add(compFingerprint);
            return comparator;
        }
        return compFingerprint;
    }
    
    public static ScreenComparator<? super FullScreenDataDescriptor> fromScreenParameters(
            TargetCollectionMetaData metadata, JChemSearchOptions searchOptions, 
            int[] tautomerFragmentWiseHash, int[] fingerprint, 
            int[] fingerprintWithoutRings, boolean forFullSearch) throws PersistenceException {

        ScreenComparator<? super FullScreenDataDescriptor> comparator;
        int searchType = searchOptions.getSearchType();

        // A non-null tautomer hash takes precedence over the search type, the collection type and
        // both fingerprints.
        if (tautomerFragmentWiseHash != null) {
            return new ScreenFFTautomerHashCodeComparator(tautomerFragmentWiseHash);
        }
        // search type 6: superstructure search
        boolean isSuperstructure = searchType == 6;
        if (!metadata.getCollectionType().isReaction()) {
            comparator = new ScreenFingerprintComparator(
                    fingerprint, fingerprintWithoutRings, isSuperstructure, forFullSearch);
        } else {
            // For reactions the comparator gets the total fingerprint column count and the
            // chemical hashed count separately, e.g. 16 chemical hashed and 4 structural columns
            // give fpColumnCount 20 and cfpColumnCount 16.
            int cfpColumnCount = metadata.getNumberOfChemicalHashedFPColumns();
            int fpColumnCount = cfpColumnCount + metadata.getNumberOfStructuralFPColumns();
            comparator = new ScreenReactionFingerprintComparator(
                    fingerprint, fingerprintWithoutRings, isSuperstructure, forFullSearch, fpColumnCount, cfpColumnCount);
        }
        return comparator;
    }

}
