package beldetia.marvin.io.formats.cml;

/**
 * Options of the "mrv" export: the character encoding the document declares.
 */
public class MrvExport {

    private final String encoding;

    public MrvExport(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
