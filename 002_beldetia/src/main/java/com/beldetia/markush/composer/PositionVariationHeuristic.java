package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.MarkushStandardizerUtils;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.markush.util.SubsetEnumerator;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.ShortestPath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Heuristic approach for position variation detection.
 *
 */
class PositionVariationHeuristic {

    /**
     * Maximum allowed distance between two Markush attachment points for nearness
     */
    private static final int MAX_RATOM_DISTANCE = 3;

    /**
     * Lower similarity limit to avoid overly different R-groups from being merged
     */
    private static final double RGROUP_SIMILARITY_THRESHOLD = 0.5;

    /**
     * If there are more candidate R-groups than this, findPosVarRgroups returns no merge sets at
     * all.
     */
    private static final int MAX_RGROUP_COUNT = 10;
    private static final int MAX_FRAGMENT_COUNT = 20;
    /**
     * Above this bond count in either molecule, only the MCS similarity upper bound is computed
     * instead of a full search.
     */
    private static final int MAX_BOND_COUNT_FOR_MCS = 100;

    /**
     * MERGEABLE sets lose their hydrogen fragment in mergeRgroups. MERGEABLE_WITH_H sets keep it.
     */
    enum RgroupSetStatus {
        MERGEABLE,
        MERGEABLE_WITH_H,
        NOT_MERGEABLE
    }

    static class MergeableRgroupSet {

        Collection<Integer> rgroupIds;
        RgroupSetStatus status;

        public MergeableRgroupSet(Collection<Integer> rgroupIds, RgroupSetStatus status) {
            this.rgroupIds = rgroupIds;
            this.status = status;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="members">
    private final ComposerFragmentModel fragModel;
    private final MarkushComposerOptions options;
    //</editor-fold>

    PositionVariationHeuristic(ComposerFragmentModel fragModel, MarkushComposerOptions options) {
        this.fragModel = fragModel;
        this.options = options;
    }

    static void run(ComposerFragmentModel fragModel, MarkushComposerOptions options) {
        new PositionVariationHeuristic(fragModel, options).run();
    }
//<editor-fold defaultstate="collapsed" desc="main algorithm">

    private void run() {
        // Position variation is only introduced when the model has no predefined R-groups.
        if (!fragModel.hasPredefinedRgroups()) {
            findPosVarRgroups().forEach(this::convertToPosVar);
        }
    }

    /**
     * Returns lists of R-groups that can possibly be merged.
     *
     * @return list of list of R-groups
     */
    List<MergeableRgroupSet> findPosVarRgroups() {
        List<Integer> rgroupIds = collectCandidateRgroups();
        // Too many candidates means nothing is merged, rather than a partial result.
        if (rgroupIds.size() > MAX_RGROUP_COUNT) {
            return Collections.emptyList();
        }

        List<MergeableRgroupSet> result = new ArrayList<>();
        Set<Integer> rgroupsToBeMerged = new HashSet<>();

        List<List<Integer>> subsets = SubsetEnumerator.enumerateSubsets(rgroupIds, 2);
        // larger R-group sets are tried first
        subsets.sort((s1, s2) -> s2.size() - s1.size());

        for (List<Integer> subset : subsets) {
            if (Collections.disjoint(rgroupsToBeMerged, subset)) {
                // The checks are ordered from cheap to costly. The MCS-based similarity runs only
                // if the usage and distance checks pass.
                RgroupSetStatus status = areMergeableRgroups(fragModel, subset);
                if ((status != RgroupSetStatus.NOT_MERGEABLE) && checkDistance(subset)) {
                    if (calculateSimilarity(subset) >= RGROUP_SIMILARITY_THRESHOLD) {
                        result.add(new MergeableRgroupSet(subset, status));
                        rgroupsToBeMerged.addAll(subset);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the R-group IDs that are candidates for position variation.
     * <p>
     * A position variating R-group has only one attachment point on the scaffold,
     * has a bond with single order, has atom symbol or atom list ligand.
     * Also the number of fragments in the R-group is at most {@link #MAX_FRAGMENT_COUNT},
     * the R-group has a hydrogen fragment and contains no nested R-group.
     * R-group IDs with these properties are returned.
     * </p>
     * <p>
     * Position variating R-groups will be merged into one R-group instead of using position variation.
     * They can be merged independently when they are structurally similar.
     * </p>
     * @return list of position variation candidate R-group IDs
     */
    private List<Integer> collectCandidateRgroups() {
        List<Integer> rgroupIds = new ArrayList<>();
        for (MolAtom ratom : MoleculeUtils.collectRatoms(fragModel.getScaffold())) {
            int rgroupId = ratom.getRgroup();
            // An R-atom qualifies only with exactly one bond, of order 1, to a chemical atom or a
            // supported list atom.
            if ((ratom.getBondCount() == 1) && (ratom.getBond(0).getType() == 1) &&
                    isSupportedLigand(ratom.getLigand(0), options)) {
                if (fragModel.getFragmentCount(rgroupId) <= MAX_FRAGMENT_COUNT &&
                        hasHydrogenFragment(fragModel, rgroupId) &&
                        !hasNestedRgroup(fragModel, rgroupId)) {
                    rgroupIds.add(rgroupId);
                }
            }
        }
        return rgroupIds;
    }

    private static boolean isSupportedLigand(MolAtom ligand, MarkushComposerOptions options) {
        // An atom with atomic number 128 counts only when list atoms are enabled in the options or
        // the ligand is protected.
        boolean isSupportedListAtom = (ligand.getAtno() == MolAtom.LIST)
                && (options.getListAtomSupport().isEnabled() || MarkushStandardizerUtils.isProtected(ligand));

        return AtomTypeClassifier.isChemicalAtom(ligand) || isSupportedListAtom;
    }

    private static boolean hasHydrogenFragment(FragmentModel fragModel, int rgroupId) {
        return fragModel.getFragments(rgroupId).stream().anyMatch(PositionVariationHeuristic::isHydrogenFragment);
    }

    private boolean hasNestedRgroup(ComposerFragmentModel fragModel, int rgroupId) {
        return fragModel.getFragments(rgroupId).stream().anyMatch(MoleculeUtils::containsRatom);
    }

    private static boolean isHydrogenFragment(Molecule mol) {
        return (mol.getAtomCount() == 2) && MoleculeUtils.containsAtom(mol, 1);
    }

    /**
     * Returns {@code MERGEABLE_WITH_H} if all R-groups can be merged to a position variation R-group and
     * the attachment point can be replaced with hydrogens in the fragments.
     * <p>
     * Returns {@code MERGEABLE} if all R-groups can be merged to a position variation R-group without adding new fragments.
     * <p>
     * Returns {@code NOT_MERGEABLE} if some of the R-groups can not be merged precisely.
     *
     * @param fragModel the fragment model
     * @param rgroupIds set of R-group IDs
     * @return merge status
     */
    static RgroupSetStatus areMergeableRgroups(ComposerFragmentModel fragModel, Collection<Integer> rgroupIds) {
        RgroupSetStatus status = RgroupSetStatus.MERGEABLE;

        // Two or more of the set in one usage makes the set unmergeable. A usage with none of them
        // makes a hydrogen necessary. Example: set {1,2} with usages {1,3},{2},{3} gives counts
        // 1,1,0, so MERGEABLE_WITH_H. A usage {1,2} gives NOT_MERGEABLE. No usages at all gives
        // MERGEABLE.
        for (RgroupUsage usage : fragModel.getRgroupUsages()) {
            int commonCount = usage.getCommonCount(rgroupIds);
            if (commonCount > 1) {
                return RgroupSetStatus.NOT_MERGEABLE;
            } else if (commonCount == 0) {
                status = RgroupSetStatus.MERGEABLE_WITH_H;
            }
        }
        return status;
    }

    /**
     * Checks if all R-groups in {@code rgroupIds} have attachments in the Markush scaffold that are connected to
     * each other with short path.
     * @param rgroupIds R-group IDs
     * @return {@code true} if all attachments are close each other, otherwise {@code false}
     */
    boolean checkDistance(List<Integer> rgroupIds) {
        Molecule scaffold = fragModel.getScaffold();
        List<Integer> ratomIndices = collectRatomIndices(scaffold, rgroupIds);
        // Each R-group id must map to exactly one R-atom. More atoms or a missing atom both fail
        // this check.
        if (ratomIndices.size() != rgroupIds.size()) {
            return false; // several attachment in the same R-group
        }

        // distance check
        ShortestPath shortestPath = new ShortestPath(scaffold);
        // Breadth-first grouping: atoms join when within MAX_RATOM_DISTANCE bonds of an already
        // reached atom. Example: A–B 3 bonds and B–C 3 bonds passes even though A–C is 6 bonds.
        Queue<Integer> queue = new ArrayDeque<>();
        queue.add(ratomIndices.get(0));

        Set<Integer> unreachedAtoms = new HashSet<>(ratomIndices);
        while (!queue.isEmpty()) {
            int atomIndex = queue.remove();
            Iterator<Integer> it = unreachedAtoms.iterator();
            while (it.hasNext()) {
                int otherIndex = it.next();
                // Disconnected atoms have no distance. MAX_VALUE keeps them from ever counting as
                // near.
                if (shortestPath.getDistance(atomIndex, otherIndex).orElse(Integer.MAX_VALUE) <= MAX_RATOM_DISTANCE) {
                    queue.add(otherIndex);
                    it.remove();
                }
            }
        }
        return unreachedAtoms.isEmpty();
    }

    /**
     * Calculates similarities p<sub>i,j</sub>(i, j) for all unique R-group pairs of {@code rgroups} and returns
     * the minimum of these values.
     *
     * @param rgroups list of R-group IDs
     * @return minimum similarity value
     */
    double calculateSimilarity(List<Integer> rgroups) {
        List<Molecule> fusedRgroups = getFusedRgroups(rgroups);
        // The minimum starts at 1, so a list with fewer than two ids yields 1.
        double minSimilarity = 1;

        for (int i = 0; i < rgroups.size() - 1; i++) {
            for (int j = i + 1; j < rgroups.size(); j++) {
                double similarity = calculateSimilarity(fusedRgroups.get(i), fusedRgroups.get(j));
                minSimilarity = Math.min(minSimilarity, similarity);
            }
        }
        return minSimilarity;
    }

    private List<Molecule> getFusedRgroups(List<Integer> rgroups) {
        List<Molecule> fusedRgroups = new ArrayList<>();
        for (int rgId : rgroups) {
            List<Molecule> fragments = getFragmentsWithoutHydrogen(rgId);
            // Only clones are modified here, so the model's own fragments stay unchanged.
            modifySmallFragments(fragments);

            Molecule fusedMol = MoleculeUtils.fuseFragments(fragments, false);
            fusedRgroups.add(fusedMol);
        }
        return fusedRgroups;
    }

    private List<Molecule> getFragmentsWithoutHydrogen(int rgId) {
        return fragModel.getFragments(rgId).stream()
                .filter(fragment -> !isHydrogenFragment(fragment))
                .map(Molecule::clone)
                .collect(Collectors.toList());
    }

    /**
     * Handles 2-atom fragments by adding an R-group attachment point to the attachment atom.
     *
     * @param fragments list of fragments
     */
    private static void modifySmallFragments(List<Molecule> fragments) {
        for (Molecule fragment : fragments) {
            if (fragment.getAtomCount() == 2) {
                // If atom 0 has atomic number 138 it gets the attachment point. Otherwise atom 1
                // gets it.
                MolAtom attachmentAtom = (fragment.getAtom(0).getAtno() == 138) ? fragment.getAtom(0) : fragment.getAtom(1);
                attachmentAtom.addRgroupAttachmentPoint(1, 1);
            }
        }
    }

    private double calculateSimilarity(Molecule mol1, Molecule mol2) {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(ComposerUtils.SIMILARITY_MCS_OPTIONS);
        mcs.setMolecules(mol1, mol2);

        // Exact MCS runs only in NORMAL mode with both molecules at or below 100 bonds. Otherwise
        // the upper bound is used, which can let more sets pass the threshold.
        if (options.getCalculationMode() == MarkushComposerOptions.CalculationMode.NORMAL
                && mol1.getBondCount() <= MAX_BOND_COUNT_FOR_MCS
                && mol2.getBondCount() <= MAX_BOND_COUNT_FOR_MCS) {
            mcs.setSearchMode(SearchMode.FAST);
            McsSearchResult res = mcs.find();
            return res.getSimilarity();
        } else {
            return mcs.calculateSimilarityUpperBound();
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="convert to position variation R-group">

    void convertToPosVar(MergeableRgroupSet rgroupSet) {
        Molecule scaffold = fragModel.getScaffold();
        List<Integer> ratomIndices = collectRatomIndices(scaffold, rgroupSet.rgroupIds);

        // Sorting makes the lowest index the surviving R-atom. It also lets the removals below run
        // from the highest index down.
        Collections.sort(ratomIndices);
        MulticenterSgroup sgroup = createMulticenterSgroup(scaffold, ratomIndices);

        MolAtom centralAtom = sgroup.getCentralAtom();
        int ratomIndex = ratomIndices.get(0);
        // The kept R-atom lost its ligand bond in createMulticenterSgroup. It is now bonded to the
        // central atom instead.
        scaffold.add(new MolBond(scaffold.getAtom(ratomIndex), centralAtom));

        // atoms with higher indices are removed first
        for (int i = ratomIndices.size() - 1; i > 0; i--) {
            // Removing the highest index first keeps the remaining lower indices valid. List
            // position 0 is never removed.
            scaffold.removeAtom(ratomIndices.get(i).intValue());
        }

        // The surviving R-atom's R-group becomes the target. The fragments of the other ids are
        // copied into it and those R-groups are removed.
        mergeRgroups(scaffold.getAtom(ratomIndex).getRgroup(), rgroupSet);
    }

    private void mergeRgroups(int targetId, MergeableRgroupSet rgroupSet) {
        for (int rgroupId : rgroupSet.rgroupIds) {
            if (rgroupId != targetId) {
                for (Molecule fragment : fragModel.getFragments(rgroupId)) {
                    fragModel.addUniqueFragment(targetId, fragment);
                }

                fragModel.removeRgroup(rgroupId);
            }
        }

        // MERGEABLE means every usage already holds one of the merged R-groups, so the hydrogen
        // alternative is dropped.
        if (rgroupSet.status == RgroupSetStatus.MERGEABLE) {
            removeHydrogenFragment(fragModel, targetId);
        }
    }

    private static MulticenterSgroup createMulticenterSgroup(Molecule mol, List<Integer> atomIndices) {
        MulticenterSgroup sgroup = new MulticenterSgroup(mol);

        for (int i : atomIndices) {
            MolAtom atom = mol.getAtom(i);
            MolAtom ligand = atom.getLigand(0);
            // Each ligand joins the multicenter group and loses its bond to its R-atom. That
            // R-atom is left without bonds until it is removed or rebonded.
            mol.setSgroupParent(ligand, sgroup, true);
            mol.removeBond(atom.getBond(0));
        }

        sgroup.addCentralAtom();
        return sgroup;
    }
    //</editor-fold>

//<editor-fold defaultstate="collapsed" desc="common methods">
    /**
     * Returns the list of attachment point indices which belong to one of the target R-groups
     *
     * @param mol structure
     * @param rgroupIds R-group IDs
     * @return list of atom indices
     */
    private static List<Integer> collectRatomIndices(Molecule mol, Collection<Integer> rgroupIds) {
        List<Integer> indices = new ArrayList<>();
        int count = mol.getAtomCount();

        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && rgroupIds.contains(atom.getRgroup())) {
                indices.add(i);
            }
        }
        return indices;
    }

    private static void removeHydrogenFragment(FragmentModel fragModel, int rgroupId) {
        List<Molecule> fragments = fragModel.getFragments(rgroupId);
        // The loop returns after the first removal, so shifting indices never affect it. Only one
        // hydrogen fragment is removed.
        for (int i = 0; i < fragments.size(); i++) {
            if (isHydrogenFragment(fragments.get(i))) {
                fragModel.removeFragments(rgroupId, i);
                return;
            }
        }
    }
//</editor-fold>
}
