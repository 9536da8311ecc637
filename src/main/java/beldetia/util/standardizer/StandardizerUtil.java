package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;
import com.beldetia.search.AromatizationMethod;

public class StandardizerUtil {

    public static Standardizer createQueryStandardizer(Standardizer standardizer) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public static AromatizationMethod getAromatizationMethod(Standardizer standardizer) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }

    public static void checkStandardizer(Standardizer standardizer) {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
