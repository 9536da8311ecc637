/*
 * Compiles the expression once against MolContext. For each molecule it then evaluates the
 * expression in a fresh context and turns the result into a truth value. Evaluation problems are
 * reported as ChemTermEvaluationException.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.struc.Molecule;

import org.nfunk.jep.ParseException;

/**
 * Passes the targets that make a chemical terms expression true. The expression sees the
 * target's chemical terms column values as detected_CT_column_0, _1, ...
 */
public class ChemTermFilter extends AbstractChemTermFilter {

    private final ChemJEP expression;

    public ChemTermFilter(boolean ignoreChemTermException, ChemTermSubstitution ctSubstitution, String expression)
            throws ParseException {
        super(ignoreChemTermException, ctSubstitution);
        // A syntax error surfaces here as ParseException, so a bad expression fails when the
        // filter is built, not target by target.
        this.expression = new Evaluator().compile(expression, MolContext.class);
    }

    @Override
    protected boolean evaluateChemTermExpression(Molecule molecule) throws ChemTermEvaluationException {
        MolContext context = new MolContext();
        context.setMolecule(molecule);
        try {
            Object value = expression.evaluate(context);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                // A number counts as true unless it is zero: 2 and -0.5 pass, 0.0 fails.
                return ((Number) value).doubleValue() != 0;
            }
            // Any other result, null included, is refused rather than read as a truth value.
            throw new ChemTermEvaluationException("Not a truth value: " + value, null);
        } catch (ParseException | RuntimeException e) {
            throw new ChemTermEvaluationException("Cannot evaluate the chemical terms filter: " + e.getMessage(), e);
        }
    }
}
