package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;

public class ScreenReactionFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    public ScreenReactionFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings,
            boolean superstructure, boolean fullSearch, int fpColumnCount, int cfpColumnCount) {
        throw new UnsupportedOperationException("not yet: the search issue");
    }

    @Override
    public boolean screen(FingerprintWithRingInfoDescriptor target) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
