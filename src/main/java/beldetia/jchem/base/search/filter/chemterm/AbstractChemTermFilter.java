/*
 * Base for filters that decide a hit by evaluating a chemical-term expression on the target
 * molecule. accept first stores the values ctSubstitution supplies for the cdId as molecule
 * properties, then hands the molecule to the subclass's evaluateChemTermExpression and turns the
 * boolean it returns into a result. accept is final, so subclasses supply only the evaluation.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.List;

abstract class AbstractChemTermFilter implements SearchFilter {

    private boolean ignoreChemTermException;

	private ChemTermSubstitution ctSubstitution;

    public AbstractChemTermFilter(boolean ignoreChemTermException, ChemTermSubstitution ctSubstitution) {
        // A null ctSubstitution fails here with a NullPointerException instead of later inside
        // accept.
        Preconditions.checkNotNull(ctSubstitution);
        this.ignoreChemTermException = ignoreChemTermException;
        this.ctSubstitution = ctSubstitution;
    }

    @Override
    public final SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {

        try {
        	applySubstitution(cdId, target.get().asMolecule());
            return SearchFilterResult.fromBoolean(evaluateChemTermExpression(target.get().asMolecule()));
        } catch (ChemTermEvaluationException e) {
            if (ignoreChemTermException) {
                return SearchFilterResult.NOT_HIT;
            }
            throw new FilterException(e);
        } catch (Exception e) {
            throw new FilterException(e);
        }
    }

	private void applySubstitution(int cdId, Molecule target)
			throws PersistenceException {
		// Each value is stored under detected_CT_column_ plus its list index, so two values become
		// detected_CT_column_0 and detected_CT_column_1; an empty list sets no property.
		List<Object> autoCalcValues = ctSubstitution.getAutcalcValue(cdId);
		for (int ctIdx = 0; ctIdx < autoCalcValues.size(); ctIdx++) {
			Object autoCalcValue = autoCalcValues.get(ctIdx);
			String key = "detected_CT_column_"+ctIdx;
			target.setPropertyObject(key, autoCalcValue);
		}
	}
    
    protected abstract boolean evaluateChemTermExpression(Molecule molecule) throws ChemTermEvaluationException, SearchException;

    @Override
    protected void finalize() throws Throwable {
        ctSubstitution.close();
        super.finalize();
    }
}
