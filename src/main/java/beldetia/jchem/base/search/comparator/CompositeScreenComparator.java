package beldetia.jchem.base.search.comparator;

public class CompositeScreenComparator<T> implements ScreenComparator<T> {

    public void add(ScreenComparator<? super T> comparator) { throw new UnsupportedOperationException("not yet: the search issue"); }

    @Override
    public boolean screen(T target) { throw new UnsupportedOperationException("not yet: the search issue"); }
}
