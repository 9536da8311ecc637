package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;

public class ScreenFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    public ScreenFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings, boolean superstructure,
            boolean fullSearch) {
        throw new UnsupportedOperationException("not yet: the search issue");
    }

    @Override
    public boolean screen(FingerprintWithRingInfoDescriptor target) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
