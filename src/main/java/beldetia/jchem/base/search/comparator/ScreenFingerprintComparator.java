package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;

/**
 * Screens by fingerprint: in a substructure search the target must have every bit of the query,
 * in a superstructure search the query every bit of the target, and in a full (duplicate) search
 * the two must be equal. The fingerprint without ring bits is used, where one is given, for the
 * sub- and superstructure checks.
 */
public class ScreenFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    private final int[] fingerprint;
    private final int[] fingerprintWithoutRings;
    private final boolean superstructure;
    private final boolean fullSearch;

    public ScreenFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings, boolean superstructure,
            boolean fullSearch) {
        this.fingerprint = fingerprint;
        this.fingerprintWithoutRings = fingerprintWithoutRings;
        this.superstructure = superstructure;
        this.fullSearch = fullSearch;
    }

    @Override
    public boolean screen(FingerprintWithRingInfoDescriptor target) {
        int[] t = target.getFingerprint();
        int n = Math.min(t.length, fingerprint.length);
        if (fullSearch) {
            for (int i = 0; i < n; i++) {
                if (t[i] != fingerprint[i]) {
                    return false;
                }
            }
            return true;
        }
        int[] q = fingerprintWithoutRings != null ? fingerprintWithoutRings : fingerprint;
        for (int i = 0; i < n; i++) {
            int missing = superstructure ? t[i] & ~q[i] : q[i] & ~t[i];
            if (missing != 0) {
                return false;
            }
        }
        return true;
    }
}
