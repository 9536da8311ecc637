package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * A target's fingerprint, as its cd_fp columns hold it.
 */
public class FingerprintWithRingInfoDescriptor {

    private final int[] fingerprint;

    public FingerprintWithRingInfoDescriptor(int[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    public int[] getFingerprint() {
        return fingerprint;
    }
}
