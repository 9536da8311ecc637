package beldetia.jchem.base.search.comparator.targetdescriptor;

public class FingerprintWithRingInfoDescriptor {
}
