/*
 * Records its creation time and reports the milliseconds passed since then, by the system wall
 * clock.
 */
package beldetia.jchem.base.search;

/**
 * When a search started.
 */
class MolSetSearchTimeRelated {

    private final long startTime = System.currentTimeMillis();

    long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
