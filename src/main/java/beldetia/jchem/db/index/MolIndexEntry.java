/*
 * A class with no fields or methods.
 */
package beldetia.jchem.db.index;

public class MolIndexEntry {
}
