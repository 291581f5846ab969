/*
 * Merges R-groups whose fragment sets match, renumbering R-atoms to the lowest id of each matching
 * set and dropping the other ids. run collects the ids to leave alone, computes fragment and
 * R-group hashes once, and then repeats rounds. In each round calculateRgroupMapping pairs
 * duplicates, checking the stored hashes first and DuplicateChecker second, and mergeRgroups
 * applies the mapping to the scaffold and the kept fragments. The mutable fields hold state for a
 * single run call and are reassigned at its start.
 */
package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.MoleculeHasher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * Merges duplicate Rgroups.
 *
 * <p>
 * The Rgroups are run through in ascending order (by number) to
 * check if there is another later Rgroup which has the same fragments. The search
 * continues until no further identical substituents can be found. Duplicate fragments
 * deriving from the same Rgroup will be removed if they become duplicates after
 * the merging process.
 *
 * <p>
 * Protected Rgroups, undefined Rgroups and Rgroups which relate in any way to a Bridge
 * are not merged.
 */
public final class MergeDuplicateRgroupsAction implements MarkushStandardizerAction {

    /**
     * Passed alike to MoleculeHasher, DuplicateChecker and the final
     * RemoveDuplicateFragmentsAction.
     */
    private final boolean standardizeFragments;

    private FragmentModel fragModel;

    private List<Integer> excludedIds;

    private Map<Molecule, Integer> molHashCodes;

    /**
     * Hash of the set of fragment hashes per R-group, so neither fragment order nor repeated
     * fragments change it; equal values only prefilter candidates.
     */
    private Map<Integer, Integer> rgroupHashCodes;

    public MergeDuplicateRgroupsAction() {
        this(true);
    }

    public MergeDuplicateRgroupsAction(boolean standardizeFragments) {
        this.standardizeFragments = standardizeFragments;
    }

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        excludedIds = new ArrayList<>();
        excludedIds.addAll(MarkushStandardizerUtils.collectProtectedRgroupIds(fragModel));
        excludedIds.addAll(collectRgroupIdsRelatedToBridge(fragModel));
        // Ids used by some R-atom that have zero fragments.
        excludedIds.addAll(collectUndefinedRgroupIds(fragModel));
        calculateHashCodes();
        // Each round renumbers R-atoms inside kept fragments, and DuplicateChecker compares the
        // current fragments, so a later round can match R-groups that differed before. The loop
        // stops at the first round without a merge, and the hashes are not recomputed between
        // rounds.
        while (mergeRgroups()) {
        }
        new RemoveDuplicateFragmentsAction(standardizeFragments).run(fragModel);
    }

    private void calculateHashCodes() {
        molHashCodes = new HashMap<>();
        rgroupHashCodes = new HashMap<>();
        MoleculeHasher hasher = new MoleculeHasher(standardizeFragments, 4);
        hasher.ignoreRgroupIds();
        for (int rgId : fragModel.getRgroupIds()) {
            Set<Integer> set = new HashSet<>();
            for (Molecule frag : fragModel.getFragments(rgId)) {
                int h = hasher.hashCode(frag);
                molHashCodes.put(frag, h);
                set.add(h);
            }
            rgroupHashCodes.put(rgId, set.hashCode());
        }
    }

    private static Collection<Integer> collectRgroupIdsRelatedToBridge(FragmentModel fragModel) {
        List<Integer> result = new ArrayList<>();
        for (int rgroupId : fragModel.getRgroupIds()) {
            if (FragmentModelUtils.isRelatedToBridge(fragModel, rgroupId)) {
                result.add(rgroupId);
            }
        }
        return result;
    }

    private static Collection<Integer> collectUndefinedRgroupIds(FragmentModel fragModel) {
        return FragmentModelUtils.collectUsedRgroupIds(fragModel).stream()
                .filter(rgId -> fragModel.getFragmentCount(rgId) == 0)
                .collect(Collectors.toList());
    }

    private boolean mergeRgroups() {
        Map<Integer, Integer> rgroupIdMap = new HashMap<>();
        if (!calculateRgroupMapping(rgroupIdMap)) {
            return false;
        }
        mergeRgroups(rgroupIdMap);
        return true;
    }

    /**
     * Excluded ids map to themselves, which keeps them out of both the query and the target role.
     * In ascending order, each still-unmapped id maps to itself and claims every later unmapped
     * duplicate; with R1, R2 and R3 all equal, the map becomes 1→1, 2→1, 3→1. Every remaining id
     * ends up in the map, which mergeRgroups relies on.
     */
    private boolean calculateRgroupMapping(Map<Integer, Integer> rgroupIdMap) {
        List<Integer> rgroupIdList = fragModel.getSortedRgroupIds();
        rgroupIdList.removeAll(excludedIds);
        for (int rgroupId : excludedIds) {
            rgroupIdMap.put(rgroupId, rgroupId);
        }
        boolean mergeableRgroupsFound = false;
        for (int i = 0; i < rgroupIdList.size(); i++) {
            int queryId = rgroupIdList.get(i);
            if (rgroupIdMap.containsKey(queryId)) {
                continue;
            }
            rgroupIdMap.put(queryId, queryId);
            for (int j = i + 1; j < rgroupIdList.size(); j++) {
                int targetId = rgroupIdList.get(j);
                if (!rgroupIdMap.containsKey(targetId)
                        && areDuplicateRgroups(queryId, targetId)) {
                    rgroupIdMap.put(targetId, queryId);
                    mergeableRgroupsFound = true;
                }
            }
        }
        return mergeableRgroupsFound;
    }

    /**
     * Scaffold R-atoms are renumbered first. R-groups mapped to themselves have the R-atoms in
     * their fragments renumbered, and merged R-groups are removed from the model.
     */
    private void mergeRgroups(Map<Integer, Integer> rgroupIdMap) {
        updateRatoms(fragModel.getScaffold(), rgroupIdMap);
        for (int rgroupId : fragModel.getRgroupIds()) {
            List<Molecule> fragmentList = fragModel.getFragments(rgroupId);
            if (rgroupId == rgroupIdMap.get(rgroupId)) {
                for (Molecule fragment : fragmentList) {
                    updateRatoms(fragment, rgroupIdMap);
                }
            } else {
                fragModel.removeRgroup(rgroupId);
            }
        }
    }

    /**
     * An R-atom whose id is missing from the map keeps its id.
     */
    private static void updateRatoms(Molecule mol, Map<Integer, Integer> map) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) { // R-atom
                Integer newRgroupId = map.get(atom.getRgroup());
                if (newRgroupId != null) {
                    atom.setRgroup(newRgroupId);
                }
            }
        }
    }

    /**
     * Requires equal set hashes, and then a duplicate on the other side for every fragment on
     * either side. The counts need not match: {A, A'}, with A' a duplicate of A, matches {A}.
     */
    private boolean areDuplicateRgroups(int id1, int id2) {
        if (!rgroupHashCodes.get(id1).equals(rgroupHashCodes.get(id2))) {
            return false;
        }
        List<Molecule> frags1 = fragModel.getFragments(id1);
        List<Molecule> frags2 = fragModel.getFragments(id2);
        return isSubset(frags1, frags2) && isSubset(frags2, frags1);
    }

    private boolean isSubset(List<Molecule> queryFrags, List<Molecule> targetFrags) {
        return queryFrags.stream().allMatch(mol -> findDuplicate(mol, targetFrags));
    }

    /**
     * The stored hashes are compared first, so DuplicateChecker runs only on candidates with an
     * equal hash.
     */
    private boolean findDuplicate(Molecule mol, List<Molecule> fragments) {
        int molHash = molHashCodes.get(mol);
        for (Molecule frag : fragments) {
            if (molHashCodes.get(frag).equals(molHash) &&
                    DuplicateChecker.areDuplicates(frag, mol, standardizeFragments)) {
                return true;
            }
        }
        return false;
    }
}
