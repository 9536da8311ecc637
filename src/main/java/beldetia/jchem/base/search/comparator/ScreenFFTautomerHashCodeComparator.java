package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;

/**
 * Screens a tautomer duplicate search: the target's tautomer hash must be one of the query's.
 */
public class ScreenFFTautomerHashCodeComparator implements ScreenComparator<FullScreenDataDescriptor> {

    private final int[] tautomerHashes;

    public ScreenFFTautomerHashCodeComparator(int[] tautomerFragmentWiseHash) {
        this.tautomerHashes = tautomerFragmentWiseHash;
    }

    @Override
    public boolean screen(FullScreenDataDescriptor target) {
        for (int hash : tautomerHashes) {
            if (hash == target.getTautomerHash()) {
                return true;
            }
        }
        return false;
    }
}
