/*
 * Reorders the fragment list of each R-group in place. The lists are sorted first by a packed
 * composition key and then by a MoleculeHasher code. The comparator works out the packed key of
 * each molecule once, in its constructor, and reads it back while comparing.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts fragments in each R-group based on atom compositions.
 * No ordering rule is based on disjunction points in any fragment.
 */
public final class ReorderFragmentsAction implements MarkushStandardizerAction {

    @Override
    public void run(FragmentModel fragModel) {
        for (int rgroupId : fragModel.getRgroupIds()) {
            List<Molecule> fragmentList = new ArrayList<>(fragModel.getFragments(rgroupId));
            sort(fragmentList);
            fragModel.setFragments(rgroupId, fragmentList, false);
        }
    }

    /**
     * Sorts molecules based on their atom and bond compositions.
     */
    public static void sort(List<Molecule> molecules) {
        // The comparator is built from the same list it sorts, so every compared molecule has a
        // precomputed key.
        Collections.sort(molecules, new FragmentComparator(molecules));
    }

    private static class FragmentComparator implements Comparator<Molecule> {

        /**
         * Looked up during compare, so a molecule missing from the constructor's list would unbox
         * null.
         */
        private final Map<Molecule, Long> simpleHashMap = new HashMap<>();
        private final MoleculeHasher hasher = new MoleculeHasher();

        private FragmentComparator(List<Molecule> mols) {
            for (Molecule mol : mols) {
                simpleHashMap.put(mol, simpleHashCode(mol));
            }
        }

        @Override
        public int compare(Molecule mol1, Molecule mol2) {
            // The atom count sits in the highest bits, so fewer atoms sort first, and
            // atomic-number sums break ties among equal counts.
            long hash1 = simpleHashMap.get(mol1);
            long hash2 = simpleHashMap.get(mol2);
            if (hash1 != hash2) {
                return Long.valueOf(hash1).compareTo(hash2);
            }
            // Molecules with equal keys are ordered by their full hash. If that also ties, the
            // result is 0, and the stable Collections.sort keeps their earlier order.
            return Integer.valueOf(hasher.hashCode(mol1)).compareTo(hasher.hashCode(mol2));
        }

        /**
         * Atom count: 12bits
         * Atom numbers: 16bits
         * Bond types: 16bits
         * R-atoms: 10bits
         * Alias atoms: 10bits
         */
        private static long simpleHashCode(Molecule mol) {
            long atomCount = mol.getAtomCount();
            long atnoSum = 0;
            long bondTypeSum = 0;
            long rgroupIdSum = 0;
            long aliasLengthSum = 0;
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom = mol.getAtom(i);
                atnoSum += atom.getAtno();
                if (atom.getAtno() == MolAtom.RGROUP) {
                    rgroupIdSum += atom.getRgroup();
                }
                if (atom.getAtno() == MolAtom.PSEUDO) {
                    aliasLengthSum += atom.getAliasstr().length();
                }
            }
            int bondCount = mol.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                bondTypeSum += mol.getBond(j).getType();
            }
            // Example: two atoms with atomic numbers 6 and 8, one bond of type 1, and no R-atoms
            // or aliases. That gives (2<<52)|(14<<36)|(1<<20).
            return (atomCount << 52) | (atnoSum << 36) | (bondTypeSum << 20) | (rgroupIdSum << 10) | aliasLengthSum;
        }
    }

}
