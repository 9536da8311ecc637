package beldetia.jep;

import beldetia.jep.context.MolContext;
import org.nfunk.jep.ParseException;

public class ChemJEP {

    public Object evaluate(MolContext context) throws ParseException {
        throw new UnsupportedOperationException("not yet: the chemical terms issue");
    }
}
