/*
 * Builds mrv text by appending strings: exportToObject and the mrv case of exportToFormat both go
 * through document, which writes each molecule with molecule inside an MChemicalStruct element.
 * exportToFormat also turns one structure into SMILES, SMARTS or InChI with CDK and turns CDK
 * failures into IOException. Property keys and values and atom symbols go through escape before
 * they are written.
 */
package beldetia.formats;

import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import io.github.dan2097.jnainchi.InchiStatus;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes structures in the "mrv" format: one XML document holding each molecule with its atoms,
 * bonds and properties.
 */
public class MolExporter {

    public static Object exportToObject(Molecule[] mols, String format, MrvExport options) {
        if (!"mrv".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Unsupported export format: " + format);
        }
        // Only the encoding of the options is used, and only in the XML declaration; the returned
        // object is a String.
        return document(mols, options.getEncoding());
    }

    /**
     * One structure as "mrv", as canonical absolute "smiles", as "smarts" (for query structures: a query
     * built from the structure's elements, charges, isotopes and bond orders) or as standard "inchi".
     */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        try {
            // The format is lower-cased under Locale.ROOT, so "SMILES" and "smiles" both match.
            switch (format.toLowerCase(Locale.ROOT)) {
                case "mrv":
                    // A single molecule is written with the id m1 and a UTF-8 declaration.
                    return document(new Molecule[] {mol}, "UTF-8");
                case "smiles":
                    // The Absolute flavor combines canonical atom order with isotopes and
                    // stereochemistry.
                    return new SmilesGenerator(SmiFlavor.Absolute).create(mol.getContainer());
                case "smarts":
                    // The query keeps only these expressions: the element, with its aromatic or
                    // aliphatic form, formal charge, isotope, bond order and bond aromaticity.
                    return Smarts.generate(QueryAtomContainer.create(mol.getContainer(), Expr.Type.ALIPHATIC_ELEMENT,
                            Expr.Type.AROMATIC_ELEMENT, Expr.Type.FORMAL_CHARGE, Expr.Type.ISOTOPE,
                            Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC));
                case "inchi":
                    InChIGenerator generator = InChIGeneratorFactory.getInstance().getInChIGenerator(mol.getContainer());
                    // Only ERROR stops the export; with a warning status the InChI is still
                    // returned.
                    if (generator.getStatus() == InchiStatus.ERROR) {
                        throw new IOException("InChI failed: " + generator.getMessage());
                    }
                    return generator.getInchi();
                default:
                    // An unknown format throws IllegalArgumentException, not IOException, because
                    // the catch below takes only CDKException.
                    throw new IllegalArgumentException("Unsupported export format: " + format);
            }
        } catch (CDKException e) {
            throw new IOException("Cannot export as " + format + ": " + e.getMessage(), e);
        }
    }

    /**
     * The encoding is only written into the declaration; the result is an ordinary Java string.
     */
    private static String document(Molecule[] mols, String encoding) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
        sb.append("<cml>\n<MDocument>\n");
        for (int i = 0; i < mols.length; i++) {
            sb.append("<MChemicalStruct>\n");
            // Ids count from 1 in array order, so the third molecule is m3.
            molecule(sb, mols[i], "m" + (i + 1));
            sb.append("</MChemicalStruct>\n");
        }
        sb.append("</MDocument>\n</cml>");
        return sb.toString();
    }

    private static void molecule(StringBuilder sb, Molecule mol, String id) {
        IAtomContainer c = mol.getContainer();
        sb.append("<molecule molID=\"").append(id).append("\">\n");
        // The propertyList element is written only when the molecule has at least one property.
        if (!mol.getProperties().isEmpty()) {
            sb.append("<propertyList>\n");
            for (Map.Entry<String, Object> e : mol.getProperties().entrySet()) {
                sb.append("<property dictRef=\"").append(escape(e.getKey())).append("\" title=\"")
                  .append(escape(e.getKey())).append("\"><scalar>")
                  .append(escape(String.valueOf(e.getValue()))).append("</scalar></property>\n");
            }
            sb.append("</propertyList>\n");
        }
        sb.append("<atomArray>\n");
        for (IAtom atom : c.atoms()) {
            // Atom ids are the container index plus one, so index 0 becomes a1, and the bonds
            // below use the same numbering.
            sb.append("<atom id=\"a").append(atom.getIndex() + 1).append("\" elementType=\"")
              .append(escape(atom.getSymbol())).append('"');
            // A missing or zero charge is left out.
            if (atom.getFormalCharge() != null && atom.getFormalCharge() != 0) {
                sb.append(" formalCharge=\"").append(atom.getFormalCharge()).append('"');
            }
            // A set hydrogen count is written even when it is 0; only a missing count is left out.
            if (atom.getImplicitHydrogenCount() != null) {
                sb.append(" hydrogenCount=\"").append(atom.getImplicitHydrogenCount()).append('"');
            }
            // Only 2D coordinates are written.
            if (atom.getPoint2d() != null) {
                sb.append(" x2=\"").append(atom.getPoint2d().x).append("\" y2=\"").append(atom.getPoint2d().y)
                  .append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (IBond bond : c.bonds()) {
            sb.append("<bond atomRefs2=\"a").append(bond.getBegin().getIndex() + 1).append(" a")
              .append(bond.getEnd().getIndex() + 1).append("\" order=\"")
              .append(bond.isAromatic() ? "A" : String.valueOf(bond.getOrder().numeric())).append("\"/>\n");
        }
        sb.append("</bondArray>\n</molecule>\n");
    }

    private static String escape(String s) {
        // & is replaced first so that the & in &lt;, &gt; and &quot; is not turned into &amp;
        // again; single quotes stay as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
