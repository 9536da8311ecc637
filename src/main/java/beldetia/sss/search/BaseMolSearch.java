package beldetia.sss.search;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

/**
 * Matches a query against targets as the search options say: substructure (2), duplicate (5:
 * equal canonical SMILES, or equal standard InChI with tautomer search) or superstructure (6).
 * The query is prepared once; both are expected to be standardized alike.
 */
public class BaseMolSearch {

    private final SearchOptions options;

    private Molecule query;

    private Pattern queryPattern;

    private String queryKey;

    public BaseMolSearch(SearchOptions options) {
        this.options = options;
    }

    public void setQuery(Molecule query) throws SearchException {
        this.query = query;
        queryPattern = null;
        queryKey = null;
        if (options.getSearchType() == 2) {
            queryPattern = Pattern.findSubstructure(query.getContainer());
        } else if (options.getSearchType() == 5) {
            queryKey = key(query);
        } else if (options.getSearchType() != 6) {
            throw new SearchException("Unsupported search type: " + options.getSearchType());
        }
    }

    /**
     * Every match of the query in the target (at most one in duplicate search).
     */
    public List<SearchHit> findAll(Molecule target) throws SearchException {
        List<SearchHit> hits = new ArrayList<SearchHit>();
        IAtomContainer t = target.getContainer();
        switch (options.getSearchType()) {
            case 2:
                for (int[] mapping : queryPattern.matchAll(t).uniqueAtoms()) {
                    hits.add(new SearchHit(mapping));
                }
                break;
            case 5:
                if (queryKey.equals(key(target))) {
                    hits.add(new SearchHit(new int[0]));
                }
                break;
            default:
                for (int[] mapping : Pattern.findSubstructure(t).matchAll(query.getContainer()).uniqueAtoms()) {
                    hits.add(new SearchHit(mapping));
                }
        }
        return hits;
    }

    private String key(Molecule mol) throws SearchException {
        try {
            if (mol.getAtomCount() == 0) {
                return "";
            }
            return MolExporter.exportToFormat(mol, options.getTautomerSearch() == 1 ? "inchi" : "smiles");
        } catch (IOException e) {
            throw new SearchException("Cannot make the key of a structure: " + e.getMessage());
        }
    }
}
