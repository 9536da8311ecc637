package beldetia.marvin.io.formats.cml;

public class MrvExport {

    public MrvExport(String encoding) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
