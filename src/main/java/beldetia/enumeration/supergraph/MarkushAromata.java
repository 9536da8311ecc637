/*
 * Aromatizes the root structure with the general model, then, for an R-group query, each member of
 * each R-group by wrapping its container in a new Molecule and aromatizing that.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Aromatizes a Markush structure: its root structure and every R-group member.
 */
public class MarkushAromata {

    public void aromatize(Molecule mol) {
        mol.aromatize(Molecule.AROM_GENERAL);
        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol;
            for (int i = 0; i < rgMol.getRgroupCount(); i++) {
                for (IAtomContainer member : rgMol.getRgroupMembers(i)) {
                    new Molecule(member).aromatize(Molecule.AROM_GENERAL);
                }
            }
        }
    }
}
