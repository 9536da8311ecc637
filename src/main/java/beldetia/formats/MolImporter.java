package beldetia.formats;

import beldetia.struc.Molecule;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class MolImporter implements Closeable {

    public MolImporter(InputStream in) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public Molecule read() throws MolFormatException, IOException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public static Molecule importMol(String s) throws MolFormatException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public static Molecule importMol(byte[] data) throws MolFormatException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
