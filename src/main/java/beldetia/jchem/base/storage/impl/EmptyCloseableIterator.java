/*
 * Iterator with no elements: hasNext is always false, next throws NoSuchElementException as
 * Iterator requires, and close has nothing to release.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.util.CloseableExIterator;
import java.util.NoSuchElementException;

public class EmptyCloseableIterator<T, E extends Exception> implements CloseableExIterator<T, E> {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }

    @Override
    public void close() {
    }
}
