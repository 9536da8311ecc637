package beldetia.jchem.base.search.comparator;

/**
 * Screens a target by its precomputed data; false rules the target out, true sends it on to the
 * full match.
 */
public interface ScreenComparator<T> {

    boolean screen(T target);
}
