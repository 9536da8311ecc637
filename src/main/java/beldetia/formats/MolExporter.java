package beldetia.formats;

import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.Molecule;
import java.io.IOException;

public class MolExporter {

    public static Object exportToObject(Molecule[] mols, String format, MrvExport options) throws IOException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
