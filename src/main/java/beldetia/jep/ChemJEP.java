package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;

import java.util.Stack;
import java.util.function.Function;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * A compiled chemical terms expression: the standard functions and constants of the expression
 * parser, and functions of the context's molecule: mass(), formula() and atomCount().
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
        node = jep.parseExpression(expression);
        if (jep.hasError()) {
            throw new ParseException(jep.getErrorInfo());
        }
    }

    public synchronized Object evaluate(MolContext context) throws ParseException {
        molecule = context.getMolecule();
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
