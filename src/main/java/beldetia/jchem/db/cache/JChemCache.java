package beldetia.jchem.db.cache;

/**
 * The screening data of one structure table held in memory.
 */
public interface JChemCache {
}
