package beldetia.standardizer;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

/**
 * Standardizes structures by running the actions its configuration names, in order.
 */
public class Standardizer {

    private final StandardizerConfiguration configuration;

    /**
     * @throws IllegalArgumentException when the configuration names an unknown action
     */
    public Standardizer(String config) {
        configuration = new StandardizerConfiguration(config);
    }

    /**
     * An independent standardizer with the same configuration.
     */
    public Standardizer(Standardizer other) {
        this(other.configuration.getConfigText());
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    public void standardize(Molecule mol) {
        for (StandardizerAction action : configuration.getActions()) {
            action.standardize(mol);
        }
    }
}
