/*
 * A two-valued filter outcome; fromBoolean and isHit convert it to and from a boolean.
 */
package beldetia.jchem.base.search.filter;

public enum SearchFilterResult {
    HIT,
    NOT_HIT;

    public static SearchFilterResult fromBoolean(boolean hit) {
        return hit ? HIT : NOT_HIT;
    }

    public boolean isHit() {
        return this == HIT;
    }
}
