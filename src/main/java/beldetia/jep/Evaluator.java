package beldetia.jep;

import beldetia.jep.context.MolContext;
import org.nfunk.jep.ParseException;

public class Evaluator {

    public Evaluator() throws ParseException {
        throw new UnsupportedOperationException("not yet: the chemical terms issue");
    }

    public ChemJEP compile(String expression, Class<MolContext> contextClass) throws ParseException {
        throw new UnsupportedOperationException("not yet: the chemical terms issue");
    }
}
