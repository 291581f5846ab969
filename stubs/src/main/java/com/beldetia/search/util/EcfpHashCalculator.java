// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EcfpHashCalculator {
    /** Per atom, its circular (ECFP-like) hash code of the given radius. */
    public static int[] calculateExtendedAtomHashCodes(Molecule mol, int[] atomHashCodes, int[] bondHashCodes, int radius) {
        int[][] all = iterate(mol, atomHashCodes, bondHashCodes, radius);
        int[] result = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            result[i] = all[i][radius];
        }
        return result;
    }

    /** Morgan-style iterations: each step combines an atom's code with its sorted (bond, neighbour) codes. */
    public static int[][] iterate(Molecule mol, int[] atomHashCodes, int[] bondHashCodes, int radius) {
        List<MolAtom> atoms = mol.atoms();
        List<MolBond> bonds = mol.bonds();
        Map<MolAtom, Integer> atomIndex = new IdentityHashMap<>();
        Map<MolBond, Integer> bondIndex = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            atomIndex.put(atoms.get(i), i);
        }
        for (int j = 0; j < bonds.size(); j++) {
            bondIndex.put(bonds.get(j), j);
        }
        int n = atoms.size();
        int[][] result = new int[n][radius + 1];
        int[] current = atomHashCodes.clone();
        for (int i = 0; i < n; i++) {
            result[i][0] = current[i];
        }
        for (int r = 1; r <= radius; r++) {
            int[] nextCodes = new int[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms.get(i);
                int[] parts = new int[a.getBondCount()];
                for (int k = 0; k < parts.length; k++) {
                    MolBond b = a.getBond(k);
                    parts[k] = 31 * bondHashCodes[bondIndex.get(b)] + current[atomIndex.get(b.getOtherAtom(a))];
                }
                Arrays.sort(parts);
                nextCodes[i] = 31 * (31 * current[i] + r) + Arrays.hashCode(parts);
            }
            current = nextCodes;
            for (int i = 0; i < n; i++) {
                result[i][r] = current[i];
            }
        }
        return result;
    }
}
