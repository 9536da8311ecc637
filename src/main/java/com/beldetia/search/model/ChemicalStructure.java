package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A target structure as the filters see it.
 */
public class ChemicalStructure {

    private final Molecule molecule;

    public ChemicalStructure(Molecule molecule) {
        this.molecule = molecule;
    }

    /** The same molecule on every call. */
    public Molecule asMolecule() {
        return molecule;
    }
}
