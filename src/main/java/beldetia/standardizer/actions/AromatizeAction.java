/*
 * Standardizer action that aromatizes the molecule in place with the general method and reports no
 * changes; StandardizerConfiguration builds it reflectively through its Map constructor.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Marks aromatic rings with the general method.
 */
@StandardizerActionInfo(name = "aromatize", actionStringToken = "aromatize", xmlToken = "aromatize")
public class AromatizeAction extends AbstractStandardizerAction {

    public AromatizeAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule mol) {
        // RxnMolecule overrides aromatize to work on each reaction component instead.
        mol.aromatize(Molecule.AROM_GENERAL);
        return null;
    }
}
