package beldetia.jchem.base.storage;

/**
 * Constants shared by the structure tables.
 */
public interface PersistenceConstants {

    /** The standardizer of a table created without a configuration of its own. */
    String DEFAULT_STANDARDIZER_CONFIG = "aromatize";
}
