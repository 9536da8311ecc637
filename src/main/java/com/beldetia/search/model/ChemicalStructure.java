package com.beldetia.search.model;

import beldetia.struc.Molecule;

public class ChemicalStructure {

    public Molecule asMolecule() { throw new UnsupportedOperationException("not yet: the search issue"); }
}
