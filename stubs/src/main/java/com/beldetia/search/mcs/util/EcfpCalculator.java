// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs.util;

import beldetia.struc.Molecule;
import com.beldetia.search.util.EcfpHashCalculator;

public class EcfpCalculator {
    /** Per atom, its circular (ECFP-like) hash codes for radius 0..maxRadius. */
    public static int[][] calculateHashCodes(Molecule mol, int[] atomHashCodes, int[] bondHashCodes, int maxRadius) {
        return EcfpHashCalculator.iterate(mol, atomHashCodes, bondHashCodes, maxRadius);
    }
}
