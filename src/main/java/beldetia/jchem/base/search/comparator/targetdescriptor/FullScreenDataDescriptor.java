package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * All the screening data of a target: its fingerprint, its tautomer hash and its screen
 * descriptor bytes (null when it has none).
 */
public class FullScreenDataDescriptor extends FingerprintWithRingInfoDescriptor {

    private final int tautomerHash;

    private final byte[] screenDescriptor;

    public FullScreenDataDescriptor(int[] fingerprint, int tautomerHash, byte[] screenDescriptor) {
        super(fingerprint);
        this.tautomerHash = tautomerHash;
        this.screenDescriptor = screenDescriptor;
    }

    public int getTautomerHash() {
        return tautomerHash;
    }

    public byte[] getScreenDescriptor() {
        return screenDescriptor;
    }
}
