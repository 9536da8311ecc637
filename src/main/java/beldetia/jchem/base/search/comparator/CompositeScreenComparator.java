package beldetia.jchem.base.search.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a target that every one of its comparators passes, asking them in the order they were
 * added.
 */
public class CompositeScreenComparator<T> implements ScreenComparator<T> {

    private final List<ScreenComparator<? super T>> comparators = new ArrayList<ScreenComparator<? super T>>();

    public void add(ScreenComparator<? super T> comparator) {
        comparators.add(comparator);
    }

    @Override
    public boolean screen(T target) {
        for (ScreenComparator<? super T> comparator : comparators) {
            if (!comparator.screen(target)) {
                return false;
            }
        }
        return true;
    }
}
