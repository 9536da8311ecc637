package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;

public class ScreenFFTautomerHashCodeComparator implements ScreenComparator<FullScreenDataDescriptor> {

    public ScreenFFTautomerHashCodeComparator(int[] tautomerFragmentWiseHash) { throw new UnsupportedOperationException("not yet: the search issue"); }

    @Override
    public boolean screen(FullScreenDataDescriptor target) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
