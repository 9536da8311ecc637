/*
 * Wraps a ScreenFingerprintComparator built from only the query's first columns, and cuts each
 * target fingerprint to the same length before handing it over.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;

import java.util.Arrays;

/**
 * Screens reactions by the chemical hashed part of their fingerprint columns (the first
 * cfpColumnCount of fpColumnCount), as ScreenFingerprintComparator screens molecules.
 */
public class ScreenReactionFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    private final ScreenFingerprintComparator comparator;
    private final int cfpColumnCount;

    public ScreenReactionFingerprintComparator(int[] fingerprint, int[] fingerprintWithoutRings,
            boolean superstructure, boolean fullSearch, int fpColumnCount, int cfpColumnCount) {
        // The kept count never exceeds fpColumnCount: with fpColumnCount 16 and cfpColumnCount 20,
        // 16 columns are compared. If the query fingerprint is shorter, Arrays.copyOf pads it with
        // zero columns.
        this.cfpColumnCount = Math.min(cfpColumnCount, fpColumnCount);
        comparator = new ScreenFingerprintComparator(Arrays.copyOf(fingerprint, this.cfpColumnCount),
                fingerprintWithoutRings == null ? null : Arrays.copyOf(fingerprintWithoutRings, this.cfpColumnCount),
                superstructure, fullSearch);
    }

    @Override
    public boolean screen(FingerprintWithRingInfoDescriptor target) {
        // A new descriptor over a copied array is built for each target, so the caller's
        // fingerprint array stays unchanged.
        return comparator.screen(new FingerprintWithRingInfoDescriptor(
                Arrays.copyOf(target.getFingerprint(), Math.min(cfpColumnCount, target.getFingerprint().length))));
    }
}
