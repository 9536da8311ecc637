package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;
import java.util.NoSuchElementException;

/**
 * Reads one element ahead, so hasNext can answer; readNext gives null at the end.
 */
public abstract class LookAheadIterator<T> implements CloseableExIterator<T, PersistenceException> {

    private T nextValue;

    private boolean lookedAhead;

    /**
     * The next element, or null when there is none.
     */
    protected abstract T readNext() throws PersistenceException;

    @Override
    public boolean hasNext() throws PersistenceException {
        if (!lookedAhead) {
            nextValue = readNext();
            lookedAhead = true;
        }
        return nextValue != null;
    }

    @Override
    public T next() throws PersistenceException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lookedAhead = false;
        return nextValue;
    }
}
