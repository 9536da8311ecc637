/*
 * Strips R-logic settings from R-group molecules, changing the molecule in place. For each R-group
 * index from zero up to the group count, it masks the stored logic flags and sets that group's
 * range to an empty string. A null molecule or one that is not an RgMolecule is left as it is, and
 * the method returns null on every path, so it never reports changes.
 */
package beldetia.util.standardizer;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Map;

@StandardizerActionInfo(
        name = "rlogiccleaner",
        actionStringToken = "rlogiccleaner",
        xmlToken = "rlogiccleaner")
public class RLogicCleanerAction extends AbstractStandardizerAction {

    protected RLogicCleanerAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        if (molecule == null || !(molecule instanceof RgMolecule)) {
            return null;
        }

        RgMolecule rgMol = (RgMolecule) molecule;
        int rgroupCount = rgMol.getRgroupCount();

        for (int i = 0; i < rgroupCount; i++) {
            // keep only the lower 15 bits of the R-logic flags
            rgMol.setRlogic(i, rgMol.getRlogic(i) & 0x7fff);
            rgMol.setRlogicRange(i, "");
        }
        return null;
    }
}
