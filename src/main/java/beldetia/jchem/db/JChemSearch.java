package beldetia.jchem.db;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public class JChemSearch {

    public JChemSearch() {
    }

    public JChemSearch(String cartridgeTable, String cartridgeColumn) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setConnectionHandler(ConnectionHandler conh) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setStructureTable(String tableName) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setSearchOptions(JChemSearchOptions options) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setQueryStructure(Molecule query) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void setFilterIDList(int[] ids) { throw new UnsupportedOperationException("not yet: the search issue"); }

    public void run() throws Exception { throw new UnsupportedOperationException("not yet: the search issue"); }

    public int[] getResults() { throw new UnsupportedOperationException("not yet: the search issue"); }
}
