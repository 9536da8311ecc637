/*
 * One filter step: judges a target by its cdId, a lazily supplied structure and its index entry,
 * and returns a SearchFilterResult.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

public interface SearchFilter {

    public SearchFilterResult accept(int cdId, final Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException;

}
