package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.AromatizeAction;

import com.beldetia.search.AromatizationMethod;

/**
 * Helpers for the standardizers of structure tables.
 */
public class StandardizerUtil {

    /**
     * The standardizer of the queries searched against a table with the given standardizer: the
     * same actions, so that queries and targets are brought to the same form.
     */
    public static Standardizer createQueryStandardizer(Standardizer standardizer) {
        return new Standardizer(standardizer);
    }

    /**
     * GENERAL when there is no standardizer (structures are then aromatized) or when it
     * aromatizes; NONE otherwise.
     */
    public static AromatizationMethod getAromatizationMethod(Standardizer standardizer) {
        if (standardizer == null) {
            return AromatizationMethod.GENERAL;
        }
        for (StandardizerAction action : standardizer.getConfiguration().getActions()) {
            if (action instanceof AromatizeAction) {
                return AromatizationMethod.GENERAL;
            }
        }
        return AromatizationMethod.NONE;
    }

    /**
     * @throws IllegalArgumentException when no standardizer is given
     */
    public static void checkStandardizer(Standardizer standardizer) {
        if (standardizer == null) {
            throw new IllegalArgumentException("No standardizer is given");
        }
    }
}
