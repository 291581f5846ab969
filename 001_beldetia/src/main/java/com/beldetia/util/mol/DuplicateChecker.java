package com.beldetia.util.mol;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Useful functions to check which pairs of Molecules are duplicates.
 */
public final class DuplicateChecker {
    private static final Logger logger = Logger.getLogger(DuplicateChecker.class.getName());

    private DuplicateChecker() {
    }

    /**
     * Standardizes the molecule for equivalency checking.
     *
     * @param mol molecule for standardization
     * @return the standardized molecule
     */
    public static Molecule standardize(Molecule mol) {
        return MoleculeHasher.standardize(mol);
    }


    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        return areDuplicates(mol1, mol2, true);
    }

    /**
     * Determines whether the specified molecules are duplicates of each other with the option
     * to skip standardization if the input molecules are already in a standardized state.
     * <p>
     * The method checks for duplicate structures first by reference equality and, if that fails,
     * by evaluating the standardized forms of the molecules (if the {@code standardize} flag is true)
     * using a structure search.
     * </p>
     *
     * @param mol1        the first molecule to compare.
     * @param mol2        the second molecule to compare.
     * @param standardize if {@code true}, standardizes both molecules before checking for duplicates;
     *                    if {@code false}, assumes the molecules are already in a standardized state.
     * @return {@code true} if the molecules are duplicates, {@code false} otherwise.
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2, boolean standardize) {
        if (mol1 == mol2) {
            return true;
        }

        if (standardize) {
            // This cheap atom-type check runs before standardization, the costly step. A false
            // result here is final.
            if (!canBeDuplicates(mol1, mol2)) {
                return false;
            }

            Molecule stdMol1 = standardize(mol1);
            Molecule stdMol2 = standardize(mol2);
            return areDuplicatesStd(stdMol1, stdMol2);
        }

        return areDuplicatesStd(mol1, mol2);
    }

    /**
     * Compares two molecules without standardization to determine if they are structurally identical.
     * For Markush structures, the roots and the R-group members are compared one by one, in order,
     * along with the R-group ids.
     *
     * @param mol1 The first molecule to compare.
     * @param mol2 The second molecule to compare.
     * @return True if the molecules are structurally identical, false otherwise.
     */
    public static boolean areDuplicatesStrict(Molecule mol1, Molecule mol2) {
        if (mol1 == mol2) {
            return true;
        }

        if (mol1 instanceof RgMolecule && mol2 instanceof RgMolecule) {
            RgMolecule markush1 = (RgMolecule)mol1;
            RgMolecule markush2 = (RgMolecule)mol2;

            // Roots and members are compared by position without standardization. The same R
            // groups in a different order, or with members in a different order, count as
            // different.
            if (!areDuplicatesStd(markush1.getRoot(), markush2.getRoot())) {
                return false;
            }

            int rgroupCount = markush1.getRgroupCount();
            if (markush2.getRgroupCount() != rgroupCount) {
                return false;
            }

            for (int i = 0; i < rgroupCount; i++) {
                if (markush1.getRgroupId(i) != markush2.getRgroupId(i)) {
                    return false;
                }

                int fragmentCount = markush1.getRgroupMemberCount(i);
                if (markush2.getRgroupMemberCount(i) != fragmentCount) {
                    return false;
                }

                for (int j = 0; j < fragmentCount; j++) {
                    if (!areDuplicatesStd(markush1.getRgroupMember(i, j), markush2.getRgroupMember(i, j))) {
                        return false;
                    }
                }
            }

            return true;
        }

        // Any pair that is not two RgMolecules, including one RgMolecule and one plain molecule,
        // falls back to a whole-molecule comparison.
        return areDuplicatesStd(mol1, mol2);
    }

    private static boolean areDuplicatesStd(Molecule mol1, Molecule mol2) {
        // Two empty plain molecules are duplicates without a search. An empty Markush structure or
        // reaction still goes through the checks below.
        if (isEmptySimpleMol(mol1) && isEmptySimpleMol(mol2)) {
            return true;
        }

        // Size and composition must agree before the structure search runs.
        if (!canBeDuplicatesStd(mol1, mol2)) {
            return false;
        }

        try {
            BaseMolSearch searcher = new BaseMolSearch(new MolSearchOptions(5));
            searcher.setQuery(mol1);
            searcher.setTarget(mol2);

            return searcher.isMatching();
        } catch (SearchException e) {
            // A search failure is logged at FINE and reported as not duplicates.
            logger.log(Level.FINE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Is graph isomorphism possible (note that both molecules are already standardized)?
     * @param mol1 molecule 1
     * @param mol2 molecule 2
     * @return false if one of the structural requirements of graph isomorphism is definitely not met
     */
    static boolean canBeDuplicatesStd(Molecule mol1, Molecule mol2) {
        // Atom and bond counts are taken from each molecule's graph union.
        MoleculeGraph union1 = mol1.getGraphUnion();
        MoleculeGraph union2 = mol2.getGraphUnion();
        return union1.getAtomCount() == union2.getAtomCount() &&
               union1.getBondCount() == union2.getBondCount() &&
               Arrays.equals(getAtomTypeDistribution(mol1), getAtomTypeDistribution(mol2)) &&
               Arrays.equals(getBondTypeDistribution(mol1), getBondTypeDistribution(mol2));
    }

    /**
     * Based on simple heuristics, it does not even need standardization.
     * @param mol1 molecule 1
     * @param mol2 molecule 2
     * @return false if it can be proven that these molecules are definitely not duplicates
     */
    static boolean canBeDuplicates(Molecule mol1, Molecule mol2) {
        if (hasContractedSgroup(mol1) || hasContractedSgroup(mol2)) {
            // Atom type distribution not checked in that case: atom number can be included in head/tail text
            return true;
        } else {
            return Arrays.equals(getAtomTypeDistribution(mol1), getAtomTypeDistribution(mol2));
        }
    }

    private static boolean hasContractedSgroup(Molecule mol) {
        // Quick exit for molecules without S-groups.
        if (mol.getSgroupCount() == 0) {
            return false;
        }

        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg.getXState() == 2) {
                return true;
            }
        }

        return false;
    }

    private static int[] getAtomTypeDistribution(Molecule mol) {
        // Indexed by atomic number, so getAtno() must lie in 0 to 138. A larger value throws
        // ArrayIndexOutOfBoundsException.
        int[] counts = new int[139];
        int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            counts[mol.getAtom(i).getAtno()]++;
        }
        counts[1] = 0; // heavy atoms only: hydrogens are not counted
        // Molecules that differ only in their number of hydrogen atoms therefore get equal
        // distributions.
        return counts;
    }

    private static int[] getBondTypeDistribution(Molecule mol) {
        // Indexed by bond type, which must lie in 0 to 15.
        int[] counts = new int[16];
        int count = mol.getGraphUnion().getBondCount();
        for (int j = 0; j < count; j++) {
            counts[mol.getBond(j).getType()]++;
        }
        return counts;
    }

    private static boolean isSimpleMol(Molecule mol) {
        // Markush structures and reactions are not simple, so an empty one is not treated as a
        // duplicate without checks.
        return !MoleculeHasher.isMarkush(mol) && !mol.isReaction();
    }

    private static boolean isEmptySimpleMol(Molecule mol) {
        return mol.isEmpty() && isSimpleMol(mol);
    }
}
