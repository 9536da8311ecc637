package beldetia.descriptors;

import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

public class MDDBWriter {

    public void setConnectionHandler(ConnectionHandler conh) { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }

    public void setStructureTable(String tableName) { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }

    public void setMDNames(String[] names) { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }

    public void setUpdateMode(boolean update) { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }

    public void put(Molecule mol, int cdId) throws MDWriterException { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }

    public void close() throws MDWriterException { throw new UnsupportedOperationException("not yet: the descriptor tables issue"); }
}
