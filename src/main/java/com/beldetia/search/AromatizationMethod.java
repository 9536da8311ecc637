package com.beldetia.search;

/**
 * How a standardizer marks aromaticity.
 */
public enum AromatizationMethod {
    /** The standardizer does not aromatize. */
    NONE,
    /** The general method (Molecule.AROM_GENERAL). */
    GENERAL
}
