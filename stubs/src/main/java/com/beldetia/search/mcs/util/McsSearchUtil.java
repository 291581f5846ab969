// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs.util;

import java.util.*;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.sss.SssSearchOptions;

public class McsSearchUtil {
    /** Substructure search options that compare atoms and bonds as the MCS options do. */
    public static SssSearchOptions createCompatibleSssSearchOptions(McsSearchOptions mcs) {
        return new SssSearchOptions.Builder()
                .exactQueryAtomMatching(mcs.isExactQueryAtomMatching())
                .exactQueryBondMatching(mcs.isExactQueryBondMatching())
                .chargeMatching(mcs.isChargeMatching())
                .isotopeMatching(mcs.isIsotopeMatching())
                .radicalMatching(mcs.isRadicalMatching())
                .atomTypeMatching(mcs.isAtomTypeMatching())
                .orderSensitive(mcs.isOrderSensitive())
                .build();
    }

    /** Copy of the atoms and bonds of mol whose map entry is not -1. */
    public static Molecule getMatchingSubstructure(Molecule mol, int[] atomMap, int[] bondMap) {
        Molecule result = new Molecule();
        result.setDim(mol.getDim());
        List<MolAtom> atoms = mol.atoms();
        Map<MolAtom, MolAtom> copies = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            if (atomMap[i] >= 0) {
                MolAtom copy = atoms.get(i).clone();
                copies.put(atoms.get(i), copy);
                result.add(copy);
            }
        }
        List<MolBond> bonds = mol.bonds();
        for (int j = 0; j < bonds.size(); j++) {
            MolBond b = bonds.get(j);
            MolAtom a1 = copies.get(b.getAtom1()), a2 = copies.get(b.getAtom2());
            if (bondMap[j] >= 0 && a1 != null && a2 != null) {
                result.add(b.cloneBond(a1, a2));
            }
        }
        return result;
    }
}
