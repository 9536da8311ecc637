package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.options.ScreenOptions;

public class ScreenHandlerComparator implements ScreenComparator<FullScreenDataDescriptor> {

    public ScreenHandlerComparator(byte[] queryDescriptor, ScreenHandlerBytes handler, ScreenOptions options) {
        throw new UnsupportedOperationException("not yet: the search issue");
    }

    @Override
    public boolean screen(FullScreenDataDescriptor target) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
