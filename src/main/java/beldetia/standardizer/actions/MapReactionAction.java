/*
 * Standardizer action that passes the molecule to SearchUtil.calculateReactionMapping and returns
 * null; StandardizerConfiguration builds it reflectively through its Map constructor, with null
 * parameters.
 */
package beldetia.standardizer.actions;

import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Computes the atom mapping of a reaction; other structures are left alone.
 */
@StandardizerActionInfo(name = "mapreaction", actionStringToken = "mapreaction", xmlToken = "mapreaction")
public class MapReactionAction extends AbstractStandardizerAction {

    public MapReactionAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(Molecule mol) {
        // No test for whether mol is a reaction happens here; any such check is left to the called
        // helper.
        SearchUtil.calculateReactionMapping(mol);
        return null;
    }
}
