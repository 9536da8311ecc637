package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;
import java.util.List;

public class StandardizerConfiguration {

    public List<StandardizerAction> getActions() {
        throw new UnsupportedOperationException("not yet: the chemistry core issue");
    }
}
