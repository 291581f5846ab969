package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Changes IDs of R-groups in the following order:
 * Starting with the scaffold and going downward to the leaf fragments, visiting the R-atoms of each fragment
 * in the order defined by RgroupComparator.
 * The fragment lists in each R-group do not change.
 */
public final class ReorderRgroupsAction implements MarkushStandardizerAction {

    private FragmentModel fragModel;
    private List<Integer> protectedIds;
    private Map<Integer, Integer> rgroupMapping;
    private int nextRgroupId;

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        protectedIds = MarkushStandardizerUtils.collectProtectedRgroupIds(fragModel);
        rgroupMapping = new HashMap<>();
        // New ids start above the largest protected id, so they never collide with ids kept
        // unchanged.
        nextRgroupId = protectedIds.isEmpty() ? 1 : Collections.max(protectedIds) + 1;

        calculateNewRgroupIds();
        FragmentModelUtils.reassignRgroups(fragModel, rgroupMapping);
    }

    private void calculateNewRgroupIds() {
        // This is a breadth-first walk from the scaffold. The containsKey check expands each
        // R-group's fragments only once.
        Queue<MolAtom> queue = new ArrayDeque<>();
        queue.addAll(collectSortedRatoms(fragModel.getScaffold()));
        while (!queue.isEmpty()) {
            MolAtom ratom = queue.remove();
            if (!rgroupMapping.containsKey(ratom.getRgroup())) {
                int oldId = ratom.getRgroup();
                reassignRgroupId(oldId);
                // R-atoms may reference an R-group without fragments. Such an id is still
                // reassigned but is not expanded.
                if (fragModel.getFragmentCount(oldId) > 0) {
                    List<Molecule> fragmentList = fragModel.getFragments(oldId);
                    for (Molecule frag : fragmentList) {
                        queue.addAll(collectSortedRatoms(frag));
                    }
                }
            }
        }
        // Change IDs of R-groups that are not connected (by R-atoms) to the scaffold.
        for (int oldId : fragModel.getSortedRgroupIds()) {
            // Ids already mapped keep their value, so only R-groups unreachable from the scaffold
            // get new ids here, in sorted order.
            reassignRgroupId(oldId);
        }
        // Change IDs of R-atoms that contain Rnn IDs and were not assigned in previous steps.
        for (MolAtom ratom : FragmentModelUtils.collectRatoms(fragModel)) {
            // This covers R-atom ids that have no R-group in the model.
            reassignRgroupId(ratom.getRgroup());
        }
    }

    private List<MolAtom> collectSortedRatoms(Molecule mol) {
        List<MolAtom> result = MoleculeUtils.collectRatoms(mol);
        Collections.sort(result, new RgroupComparator());
        return result;
    }

    private void reassignRgroupId(int oldId) {
        // Protected and bridge ids always map to themselves, and a repeated put for them is
        // harmless.
        if (protectedIds.contains(oldId) || fragModel.isBridge(oldId)) {
            rgroupMapping.put(oldId, oldId);
        } else if (!rgroupMapping.containsKey(oldId)) {
            rgroupMapping.put(oldId, nextRgroupId);
            nextRgroupId++;
        }
    }

    /**
     * Chooses the preferred path to go into the Markush structure.
     * 1. Atom with higher bond count goes first.
     * 2. Higher max fragment weight.
     * 3. Higher total fragment weight.
     * 4. Lower composition hash code.
     */
    private class RgroupComparator implements Comparator<MolAtom> {

        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            if (atom1.getBondCount() != atom2.getBondCount()) {
                // The atom with more bonds sorts first.
                return atom2.getBondCount() - atom1.getBondCount();
            }
            List<Molecule> fragments1 = fragModel.getFragments(atom1.getRgroup());
            List<Molecule> fragments2 = fragModel.getFragments(atom2.getRgroup());
            long hash1 = simpleHashCode(fragments1);
            long hash2 = simpleHashCode(fragments2);
            if (hash1 != hash2) {
                // The heavier R-group sorts first. The maximum weight sits in the upper bits, so
                // it decides before the sum.
                return Long.valueOf(hash2).compareTo(hash1);
            }
            // R-group ids and fragment order are ignored, so equal fragment sets compare equal.
            return Integer.valueOf(hashCode(fragments1)).compareTo(hashCode(fragments2));
        }

        /**
         * Max fragment weight: upper 32 bits
         * Sum of fragment weights: lower 32 bits
         */
        private long simpleHashCode(List<Molecule> mols) {
            long sum = 0;
            long max = 0;
            for (Molecule mol : mols) {
                // The mass is kept to two decimals. Example: masses 15.03 and 29.06 become 1503
                // and 2906, giving (2906<<32)|4409.
                long m = Math.round(mol.getMass() * 100);
                max = Math.max(max, m);
                sum += m;
            }
            return (max << 32) | sum;
        }

        private int hashCode(List<Molecule> mols) {
            MoleculeHasher hasher = new MoleculeHasher();
            hasher.ignoreRgroupIds();
            int[] hashCodes = new int[mols.size()];
            for (int i = 0; i < hashCodes.length; i++) {
                hashCodes[i] = hasher.hashCode(mols.get(i));
            }
            Arrays.sort(hashCodes);
            return Arrays.hashCode(hashCodes);
        }
    }

}
