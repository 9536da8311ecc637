package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;

import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * A compiled chemical terms expression: the standard functions and constants of the expression
 * parser, functions of the context's molecule (mass(), formula() and atomCount()) and its
 * properties as variables.
 */
public class ChemJEP {

    private final JEP jep = new JEP();

    private final Node node;

    private Molecule molecule;

    ChemJEP(String expression) throws ParseException {
        jep.addStandardFunctions();
        jep.addStandardConstants();
        jep.addFunction("mass", new MoleculeFunction(Molecule::getMass));
        jep.addFunction("formula", new MoleculeFunction(Molecule::getFormula));
        jep.addFunction("atomCount", new MoleculeFunction(m -> (double) m.getAtomCount()));
        jep.setAllowUndeclared(true);
        node = jep.parseExpression(expression);
        if (jep.hasError()) {
            throw new ParseException(jep.getErrorInfo());
        }
    }

    /**
     * The value of the expression on the context's molecule; the molecule's number and text
     * properties are variables of the expression, and a variable the molecule has no property for
     * has no value.
     */
    public synchronized Object evaluate(MolContext context) throws ParseException {
        molecule = context.getMolecule();
        for (Object variable : jep.getSymbolTable().values()) {
            if (!((Variable) variable).isConstant()) {
                ((Variable) variable).setValue(null);
            }
        }
        for (Map.Entry<String, Object> e : molecule.getProperties().entrySet()) {
            if (e.getValue() instanceof Number) {
                jep.addVariable(e.getKey(), ((Number) e.getValue()).doubleValue());
            } else if (e.getValue() instanceof String) {
                jep.addVariable(e.getKey(), e.getValue());
            }
        }
        try {
            return jep.evaluate(node);
        } finally {
            molecule = null;
        }
    }

    private final class MoleculeFunction extends PostfixMathCommand {

        private final Function<Molecule, Object> function;

        MoleculeFunction(Function<Molecule, Object> function) {
            this.function = function;
            numberOfParameters = 0;
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void run(Stack stack) throws ParseException {
            if (molecule == null) {
                throw new ParseException("No molecule to evaluate on");
            }
            stack.push(function.apply(molecule));
        }
    }
}
