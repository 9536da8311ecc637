package beldetia.jchem.base.search.filter;

import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

public class FilterLineAssembler {

    public static SearchFilter assemble(TargetCollection targetCollection, JChemSearchOptions options, Molecule query,
            CachingStructureMatcher matcher, ConfigurationContext configContext,
            MolSetSearchInitializedData initializedData) throws FilterException {
        throw new UnsupportedOperationException("not yet: the search issue");
    }
}
