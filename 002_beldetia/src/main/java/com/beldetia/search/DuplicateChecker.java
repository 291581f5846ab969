package com.beldetia.search;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import com.beldetia.search.sss.SubstructureSearch;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check structure identity. Requires a good hash code implementation to keep
 * good performance.
 *
 */
public final class DuplicateChecker {

    private static final Logger logger = Logger.getLogger(DuplicateChecker.class.getName());

    private DuplicateChecker() {
    }

    /**
     * Create a standardized representation of the molecule for duplication
     * check. NOTE, some details of the molecule can be lost (e.g. coordinates,
     * atom properties).
     *
     * @param mol
     * @return the standardized molecule
     */
    public static Molecule standardize(Molecule mol) {
        return MoleculeHasher.standardize(mol);
    }

    /**
     * Check if the molecules are duplicates. NOTE, the implementation is not
     * well tested for reactions (with mapping) and for weird Markush
     * structures.
     * <p>
     * Both molecules are standardized.
     *
     * @param mol1
     * @param mol2
     * @return the molecules are duplicates
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2) {
        return areDuplicates(mol1, mol2, true);
    }

    /**
     * Check if the molecules are duplicates. NOTE, the implementation is not
     * well tested for reactions (with mapping) and for weird Markush
     * structures.
     *
     * @param mol1
     * @param mol2
     * @param standardize
     *            if true, molecules should be standardized
     * @return the molecules are duplicates
     */
    public static boolean areDuplicates(Molecule mol1, Molecule mol2, boolean standardize) {
        // The same reference is always a duplicate of itself, so the standardization and search
        // are skipped.
        if (mol1 == mol2) {
            return true;
        }
        if (standardize) {
            // The cheap check runs on the raw molecules before standardize makes two clones, so a
            // pair ruled out here never reaches the expensive path.
            if (!canBeDuplicates(mol1, mol2)) {
                return false;
            }
            Molecule stdMol1 = standardize(mol1);
            Molecule stdMol2 = standardize(mol2);
            return areDuplicatesStd(stdMol1, stdMol2);
        } else {
            return areDuplicatesStd(mol1, mol2);
        }
    }

    /**
     * Check if the standardized molecules are duplicates
     *
     * @param mol1
     * @param mol2
     * @return the molecules are duplicates
     */
    private static boolean areDuplicatesStd(Molecule mol1, Molecule mol2) {
        if (!canBeDuplicatesStd(mol1, mol2)) {
            return false;
        }
        // Two empty molecules that are neither Markush nor reactions count as duplicates without a
        // search. Empty Markush structures or reactions still go to the search.
        if (isEmptySimpleMol(mol1) && isEmptySimpleMol(mol2)) {
            return true;
        }
        try {
            MolSearch searcher = new MolSearch();
            searcher.setSearchOptions(new MolSearchOptions(5));
            searcher.setQuery(mol1);
            searcher.setTarget(mol2);
            return searcher.isMatching();
        } catch (SearchException e) {
            // A failed search is logged only at FINE and reported as "not duplicates", so callers
            // never see the exception.
            logger.log(Level.FINE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Basic checks for duplication. To perform a correct graph matching
     * algorithm is used.
     *
     * @param mol1
     * @param mol2
     * @return the molecules can be duplicates (necessary, but not sufficient
     *         condition)
     */
    static boolean canBeDuplicatesStd(Molecule mol1, Molecule mol2) {
        MoleculeGraph union1 = mol1.getGraphUnion();
        MoleculeGraph union2 = mol2.getGraphUnion();
        // Counts are compared on each graph union, and any difference rules out a duplicate.
        if (union1.getAtomCount() != union2.getAtomCount()) {
            return false;
        }
        if (union1.getBondCount() != union2.getBondCount()) {
            return false;
        }
        // Markush structures and reactions skip the further check below and rely on the full
        // search in areDuplicatesStd.
        if (!isSimpleMol(mol1) || !isSimpleMol(mol2)) {
            return true;
        }
        return SubstructureSearch.areDuplicates(mol1, mol2);
    }

    /**
     * Basic checks to find duplication. This method does not check for
     * duplication, but virtually returns true if could be a duplicate. In other
     * words, it gives no false negatives.
     * <p>
     * WARNING: does not expect standardized molecules
     *
     * @param mol1
     * @param mol2
     * @return the molecules can be duplicates (necessary, but not sufficient
     *         condition)
     */
    static boolean canBeDuplicates(Molecule mol1, Molecule mol2) {
        // cheap atom hash code checks unless contracted sgroups are present
        if (hasContractedSgroup(mol1) || hasContractedSgroup(mol2)) {
            // Standardization expands sgroups, so raw atom counts of a molecule with contracted
            // sgroups need not match its standardized form. Returning true keeps the
            // no-false-negative rule.
            return true;
        }
        return getAtomHash(mol1) == getAtomHash(mol2);
    }

    private static boolean hasContractedSgroup(Molecule mol) {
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

    private static int getAtomHash(Molecule mol) {
        // There is one counter per atomic number 0..138. A larger atomic number throws
        // ArrayIndexOutOfBoundsException.
        int[] counts = new int[139];
        int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            counts[mol.getAtom(i).getAtno()]++;
        }
        // Hydrogen counts are zeroed because standardization makes explicit hydrogens implicit.
        // For example, water drawn with two explicit H atoms and water with implicit H both reduce
        // to one oxygen here.
        counts[1] = 0;
        // Different hashes prove different element counts. Equal hashes may collide, but that only
        // lets a pair through to the full check.
        return Arrays.hashCode(counts);
    }

    private static boolean isSimpleMol(Molecule mol) {
        return !MoleculeHasher.isMarkush(mol) && !mol.isReaction();
    }

    private static boolean isEmptySimpleMol(Molecule mol) {
        return mol.isEmpty() && isSimpleMol(mol);
    }

}
