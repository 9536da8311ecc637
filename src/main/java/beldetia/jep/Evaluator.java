package beldetia.jep;

import beldetia.jep.context.MolContext;

import org.nfunk.jep.ParseException;

/**
 * Compiles chemical terms expressions.
 */
public class Evaluator {

    /**
     * @throws ParseException when the expression does not parse
     */
    public ChemJEP compile(String expression, Class<MolContext> contextClass) throws ParseException {
        return new ChemJEP(expression);
    }
}
