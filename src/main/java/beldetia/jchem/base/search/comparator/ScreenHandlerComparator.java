/*
 * This screen step passes the query's descriptor bytes and each target's descriptor bytes to a
 * ScreenHandlerBytes, with options fixed at construction. A target that carries no descriptor
 * bytes goes on to the full match.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.options.ScreenOptions;

/**
 * Screens by the targets' screen descriptor bytes; a target without them passes.
 */
public class ScreenHandlerComparator implements ScreenComparator<FullScreenDataDescriptor> {

    private final byte[] queryDescriptor;
    private final ScreenHandlerBytes handler;
    private final ScreenOptions options;

    public ScreenHandlerComparator(byte[] queryDescriptor, ScreenHandlerBytes handler, ScreenOptions options) {
        this.queryDescriptor = queryDescriptor;
        this.handler = handler;
        this.options = options;
    }

    @Override
    public boolean screen(FullScreenDataDescriptor target) {
        // The null check comes first, so the handler is never asked about a target without bytes.
        return target.getScreenDescriptor() == null
                || handler.isPassed(queryDescriptor, target.getScreenDescriptor(), options);
    }
}
