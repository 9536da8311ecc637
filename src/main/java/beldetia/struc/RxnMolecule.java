package beldetia.struc;

public class RxnMolecule extends Molecule {
}
