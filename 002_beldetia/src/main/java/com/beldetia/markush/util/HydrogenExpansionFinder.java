package com.beldetia.markush.util;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility class to find valid hydrogen expansions from an atom.
 */
public class HydrogenExpansionFinder {

    private HydrogenExpansionFinder() {
    }

    /**
     * Finds the path that must be traversed from the given atom to reach an atom whose expansion can produce hydrogen.
     * <p>
     * The structure traversal is done in a breadth-first search mode, stepping from R-atoms into the members
     * of their R-group definitions and from atoms with atomic number 138 having a single bond to their ligand.
     * Hydrogen expansion paths may only occur in R-groups, so for molecules without R-groups no path is searched.
     * </p>
     *
     * @param mol the given molecule
     * @param atomIndex the index of the atom to search for a hydrogen from
     * @return the array of the atom indices of the path:
     * a 1-element array with the source index if the atom itself can be hydrogen,
     * a many-element array from the source until the first atom that can be hydrogen,
     * or an empty array if no such path from the source
     */
    public static int[] findHydrogenPath(Molecule mol, int atomIndex) {
        // Uses the local check, which also excludes R-atoms.
        if (canBePlainHydrogen(mol.getAtom(atomIndex))) {
            return new int[] {atomIndex};
        }
        // A 138 source atom yields no path. During the search, 138 atoms are only stepped through.
        if (mol.getAtom(atomIndex).getAtno() == 138) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        if (!(mol instanceof RgMolecule)) { // no R-groups, so no expansion path
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        RgMolecule rgMol = (RgMolecule) mol;
        // Sized to the graph union because child indices point into R-group member atoms as well.
        // A value of -1 means not yet visited, and the source is its own parent, which marks the
        // root for getHydrogenPath.
        int[] parent = new int[rgMol.getGraphUnion().getAtomCount()];
        Arrays.fill(parent, -1);
        parent[atomIndex] = atomIndex;
        Queue<Integer> queue = new ArrayDeque<>(); // queue of atoms to be processed
        queue.add(atomIndex);
        // breadth first search for the first atom that can be hydrogen
        while (!queue.isEmpty()) {
            int index = queue.poll();
            MolAtom atom = rgMol.getAtom(index);
            // The test runs when an atom is dequeued, so the shortest path in steps is returned.
            if (canBePlainHydrogen(atom)) {
                return getHydrogenPath(index, parent);
            }
            for (int childIndex : getChildAtoms(rgMol, atom)) {
                if (parent[childIndex] == -1) { // child not handled yet
                    parent[childIndex] = index;
                    queue.add(childIndex);
                }
            }
        }
        return ArrayUtils.EMPTY_INT_ARRAY;
    }

    private static boolean canBePlainHydrogen(MolAtom atom) {
        // R-atoms are never accepted as hydrogen themselves and are expanded instead.
        return MoleculeUtils.canBePlainHydrogen(atom) && atom.getAtno() != MolAtom.RGROUP;
    }

    private static int[] getChildAtoms(RgMolecule rgMol, MolAtom atom) {
        if (atom.getAtno() == MolAtom.RGROUP) {
            return getRgroupChildAtoms(rgMol, atom.getRgroup());
        } else if (atom.getAtno() == 138 && atom.getBondCount() == 1) {
            return new int[] {rgMol.indexOf(atom.getLigand(0))};
        }
        return ArrayUtils.EMPTY_INT_ARRAY;
    }

    private static int[] getRgroupChildAtoms(RgMolecule rgMol, int rgId) {
        int rgIndex = rgMol.findRgroupIndex(rgId);
        // An R-atom without a definition leads nowhere.
        if (rgIndex < 0) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        IntVector vector = new IntVector();
        for (int k = 0; k < rgMol.getRgroupMemberCount(rgIndex); k++) {
            Molecule fragment = rgMol.getRgroupMember(rgIndex, k);
            int atomCount = fragment.getAtomCount();
            // Single-atom members are candidates themselves. In two-atom members only their 138
            // atoms are followed, and larger members are skipped.
            if (atomCount == 1) {
                vector.add(rgMol.indexOf(fragment.getAtom(0)));
            } else if (atomCount == 2) {
                if (fragment.getAtom(0).getAtno() == 138) {
                    vector.add(rgMol.indexOf(fragment.getAtom(0)));
                }
                if (fragment.getAtom(1).getAtno() == 138) {
                    vector.add(rgMol.indexOf(fragment.getAtom(1)));
                }
            }
        }
        return vector.isEmpty() ? ArrayUtils.EMPTY_INT_ARRAY : vector.toArray();
    }

    private static int[] getHydrogenPath(int lastIndex, int[] parent) {
        IntVector vector = new IntVector();
        vector.add(lastIndex);
        // Walks parent links back to the source, which is its own parent, then reverses the
        // result. For parent[7]=4, parent[4]=2, parent[2]=2, lastIndex 7 gives {2, 4, 7}.
        for (int i = lastIndex; i != parent[i]; i = parent[i]) {
            vector.add(parent[i]);
        }
        vector.reverse();
        return vector.toArray();
    }

}
