package beldetia.jchem.base.storage.util;

/**
 * An iterator over a resource that must be closed, whose steps may throw E.
 */
public interface CloseableExIterator<T, E extends Exception> {

    boolean hasNext() throws E;

    T next() throws E;

    void close() throws E;
}
