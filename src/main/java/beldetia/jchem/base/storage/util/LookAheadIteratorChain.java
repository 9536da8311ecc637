package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;
import java.util.NoSuchElementException;

/**
 * Iterates over a series of iterators, each asked for with the last element of the one before
 * (null for the first, and after one that gave nothing). Each iterator is closed when it is used
 * up; a null iterator ends the chain, and closeChain runs once, at the end or on close.
 */
public abstract class LookAheadIteratorChain<T> implements CloseableExIterator<T, PersistenceException> {

    private LookAheadIterator<T> current;

    private T lastValue;

    private boolean ended;

    protected abstract LookAheadIterator<T> nextLookAheadIterator(T lastValue) throws PersistenceException;

    protected abstract void closeChain() throws PersistenceException;

    @Override
    public boolean hasNext() throws PersistenceException {
        while (!ended) {
            if (current == null) {
                current = nextLookAheadIterator(lastValue);
                lastValue = null;
                if (current == null) {
                    close();
                    return false;
                }
            }
            if (current.hasNext()) {
                return true;
            }
            LookAheadIterator<T> used = current;
            current = null;
            used.close();
        }
        return false;
    }

    @Override
    public T next() throws PersistenceException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lastValue = current.next();
        return lastValue;
    }

    @Override
    public void close() throws PersistenceException {
        if (ended) {
            return;
        }
        ended = true;
        try {
            if (current != null) {
                current.close();
                current = null;
            }
        } finally {
            closeChain();
        }
    }
}
