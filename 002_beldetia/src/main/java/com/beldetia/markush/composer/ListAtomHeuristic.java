package com.beldetia.markush.composer;

import beldetia.common.util.ArrayTools;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.ReorderFragmentsAction;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;
import com.beldetia.search.util.AtomTypeClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This heuristic tries to merge similar R-groups with the following constraints:
 * - only non-terminal chemical atoms and list atoms are allowed
 * - merging atoms should not have charges, mass numbers, radicals and valence properties
 * - if list atom support is disabled, the number of unmerged atoms in the fragment should not be reduced below
 *   the minimal limit defined by configuration
 */
final class ListAtomHeuristic {

    /**
     * Atom type matching is off, so hits pair atoms by topology even when elements differ;
     * elements are compared afterwards. Charge, isotope and radical must still match.
     */
    private static final SssSearchOptions SEARCH_OPTIONS = new SssSearchOptions.Builder()
            .atomTypeMatching(false)
            .exactQueryBondMatching(true)
            .chargeMatching(true)
            .isotopeMatching(true)
            .radicalMatching(true)
            .orderSensitive(true)
            .build();

    /**
     * Turning a plain atom into a new list atom costs this much, against 1 for extending an
     * existing list atom.
     */
    private static final int NEW_LIST_ATOM_PENALTY = 3;

    private final MarkushComposerOptions composerOptions;
    private final int minNonTerminalFragmentSize;

    ListAtomHeuristic(MarkushComposerOptions options, boolean topLevel) {
        composerOptions = options;
        // The top-level fragment is held to the minimum scaffold size instead of the non-terminal
        // fragment limit.
        minNonTerminalFragmentSize = topLevel ? composerOptions.getMinScaffoldSize()
            : composerOptions.getMinNonTerminalFragmentSize();
    }

    /**
     * Tries to merge the fragments of each R-group.
     */
    void apply(FragmentModel fragModel) {
        for (int rgroupId : fragModel.getRgroupIds()) {
            List<Molecule> newFragments = mergeMolecules(fragModel.getFragments(rgroupId));
            fragModel.setFragments(rgroupId, newFragments, false);
        }
    }

    /**
     * Finds possible fragment mergers in the input list and merges fragments if it is possible.
     */
    List<Molecule> mergeMolecules(List<Molecule> moleculeList) {
        // Copies the list so the caller's list is neither reordered nor shortened. The query
        // molecules themselves are still modified in place by merging.
        List<Molecule> molecules = new ArrayList<>(moleculeList);
        ReorderFragmentsAction.sort(molecules);
        for (int queryIndex = 0; queryIndex < molecules.size(); ++queryIndex) {
            Molecule queryMol = molecules.get(queryIndex);
            // targetIndex advances only when no merge happens, because a removal shifts the next
            // molecule into the same slot. Later targets are compared with the already widened
            // query.
            for (int targetIndex = queryIndex + 1; targetIndex < molecules.size(); ) {
                Molecule targetMol = molecules.get(targetIndex);
                if (mergeMolecules(queryMol, targetMol)) {
                    molecules.remove(targetIndex);
                } else {
                    ++targetIndex;
                }
            }
        }
        return molecules;
    }

    private boolean mergeMolecules(Molecule queryMol, Molecule targetMol) {
        Optional<List<MergeIndices>> matching = getBestMergeMatching(queryMol, targetMol);
        if (!matching.isPresent()) {
            return false;
        }
        for (MergeIndices indices : matching.get()) {
            mergeAtoms(queryMol.getAtom(indices.queryAtomIndex), targetMol.getAtom(indices.targetAtomIndex));
        }
        return true;
    }

    /**
     * Returns the most favorable list atom merge possibility according to heuristic.
     * If multiple alternatives are possible, all of them are tested and the best one is returned
     * according to the given scoring.
     */
    private Optional<List<MergeIndices>> getBestMergeMatching(Molecule queryMol, Molecule targetMol) {
        if (!canBeMergeable(queryMol, targetMol)) {
            return Optional.empty();
        }
        Optional<List<MergeIndices>> bestMatching = Optional.empty();
        // The strict comparison keeps the first hit among equally scored matchings.
        int bestScore = Integer.MAX_VALUE;
        for (int[] hit : findAllHits(queryMol, targetMol)) {
            Optional<List<MergeIndices>> matching = getMergeMatching(queryMol, targetMol, hit);
            if (matching.isPresent()) {
                int score = getMergeMatchingScore(queryMol, targetMol, matching.get());
                if (score < bestScore) {
                    bestScore = score;
                    bestMatching = matching;
                }
            }
        }
        return bestMatching;
    }

    /**
     * Returns the indices if the two molecules can be merged.
     * Possible merge atoms are returned in case merging is valid according the internal restrictions
     * on atoms and valent structure. Otherwise, returns an empty Optional.
     */
    private Optional<List<MergeIndices>> getMergeMatching(Molecule queryMol, Molecule targetMol, int[] hit) {
        List<MergeIndices> matching = new ArrayList<>();
        for (int qi = 0; qi < hit.length; ++qi) {
            int ti = hit[qi];
            MolAtom qa = queryMol.getAtom(qi);
            MolAtom ta = targetMol.getAtom(ti);
            // Equal atoms are left alone. Any other pair needs both atoms to be mergeable, or the
            // whole hit is rejected.
            if (!areEqualAtoms(qa, ta)) {
                if (!isMergeableAtom(qa) || !isMergeableAtom(ta)) {
                    // No list atom is possible.
                    return Optional.empty();
                }
                matching.add(new MergeIndices(qi, ti));
            }
        }
        if (composerOptions.getListAtomSupport().isDisabled()) {
            // Attachment atoms do not count. For example, 8 atoms with 2 attachments and 2 merged
            // atoms leave 4 unmerged, which must be at least minNonTerminalFragmentSize.
            int atomCount = queryMol.getAtomCount() - MoleculeUtils.getAttachmentAtomCount(queryMol);
            if (atomCount - matching.size() < minNonTerminalFragmentSize) {
                return Optional.empty();
            }
        }
        // Trial merge: target atoms are copied into a clone of the query, and the hit is kept only
        // if the clone is a duplicate of the target.
        Molecule clone = queryMol.clone();
        for (MergeIndices indices : matching) {
            clone.getAtom(indices.queryAtomIndex).set(targetMol.getAtom(indices.targetAtomIndex));
        }
        if (!DuplicateChecker.areDuplicates(targetMol, clone, false)) {
            return Optional.empty();
        }
        return Optional.of(matching);
    }

    /**
     * Returns the cost of the given merge matching; the lower, the better.
     * Creating a new list atom costs more than extending an existing one.
     */
    private int getMergeMatchingScore(Molecule queryMol, Molecule targetMol, List<MergeIndices> matching) {
        int score = 0;
        for (MergeIndices indices : matching) {
            MolAtom qa = queryMol.getAtom(indices.queryAtomIndex);
            MolAtom ta = targetMol.getAtom(indices.targetAtomIndex);
            // A pair costs nothing when one side is already an atomic-number-128 atom whose list
            // holds the other atom's number.
            boolean alreadyOk = (qa.getAtno() == MolAtom.LIST && ArrayUtils.contains(qa.getList(), ta.getAtno()))
                    || (ta.getAtno() == MolAtom.LIST && ArrayUtils.contains(ta.getList(), qa.getAtno()));
            if (!alreadyOk) {
                boolean alreadyListAtom = (qa.getAtno() == MolAtom.LIST) || (ta.getAtno() == MolAtom.LIST);
                // For example, two new list atoms cost 6, while extending one existing list atom
                // costs 1.
                score += alreadyListAtom ? 1 : NEW_LIST_ATOM_PENALTY;
            }
        }
        return score;
    }

    /**
     * Utility function for cheapest and fastest validation possibilities.
     */
    private boolean canBeMergeable(Molecule queryMol, Molecule targetMol) {
        // Hits map every query atom onto a target atom, so the two molecules must have the same
        // atom and bond counts.
        if (queryMol.getAtomCount() != targetMol.getAtomCount() || queryMol.getBondCount() != targetMol.getBondCount()) {
            return false;
        }
        if (composerOptions.getListAtomSupport().isDisabled()) {
            int atomCount = queryMol.getAtomCount() - MoleculeUtils.getAttachmentAtomCount(queryMol);
            return atomCount > minNonTerminalFragmentSize;
        }
        return true;
    }

    private boolean areEqualAtoms(MolAtom qa, MolAtom ta) {
        // Atomic number 138 counts as equal like a chemical atom. Any other non-chemical atom
        // never counts as equal, so it always goes to merging.
        return qa.getAtno() == ta.getAtno()
                && (AtomTypeClassifier.isChemicalAtom(qa.getAtno()) || qa.getAtno() == 138)
                && qa.getRgroupAttachmentPointOrder() == ta.getRgroupAttachmentPointOrder()
                && qa.getCharge() == ta.getCharge()
                && qa.getMassno() == ta.getMassno()
                && qa.getRadicalValue() == ta.getRadicalValue()
                && qa.getValenceProp() == ta.getValenceProp();
    }

    private boolean isMergeableAtom(MolAtom atom) {
        // Terminal atoms have at most one bond. Hydrogen is excluded even when it is not terminal.
        boolean terminal = atom.getBondCount() <= 1;
        int atno = atom.getAtno();
        boolean mergeableType = (AtomTypeClassifier.isChemicalAtom(atno) && atno != 1)
                || atno == MolAtom.LIST;
        // A valence property above -1 counts as set, which blocks merging.
        boolean hasAttribute = atom.getCharge() != 0
                || atom.getMassno() != 0
                || atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL
                || atom.getValenceProp() > -1;
        return !terminal && mergeableType && !hasAttribute;
    }

    private static void mergeAtoms(MolAtom qAtom, MolAtom tAtom) {
        // A plain atom is first replaced by an atomic-number-128 atom whose list holds its own
        // number, so the target number can then be added.
        if (qAtom.getAtno() != MolAtom.LIST) {
            MolAtom listAtom = new MolAtom(MolAtom.LIST);
            listAtom.setList(new int[]{qAtom.getAtno()});
            qAtom.set(listAtom);
        }
        if (tAtom.getAtno() == MolAtom.LIST) {
            // Extend query list with target list.
            int[] list1 = qAtom.getList();
            int[] list2 = tAtom.getList();
            // getSortedUnion expects sorted input.
            Arrays.sort(list1);
            Arrays.sort(list2);
            qAtom.setList(ArrayTools.getSortedUnion(list1, list2));
        } else if (!ArrayUtils.contains(qAtom.getList(), tAtom.getAtno())) {
            // Extend query list with target atom.
            int[] newList = ArrayUtils.add(qAtom.getList(), tAtom.getAtno());
            qAtom.setList(newList);
        }
    }

    private static List<int[]> findAllHits(Molecule queryMol, Molecule targetMol) {
        SubstructureSearch sss = new SubstructureSearch(SEARCH_OPTIONS);
        sss.setQuery(queryMol);
        sss.setTarget(targetMol);
        return sss.findAllHits();
    }

    /**
     * Result object of molecule pair list atom merge check.
     * Contains the necessary atom indices for performing the list atom merge on the given fragments.
     */
    private static class MergeIndices {
        /** Query fragment atom index. */
        final int queryAtomIndex;
        /** Target fragment atom index. */
        final int targetAtomIndex;

        public MergeIndices(int queryAtomIndex, int targetAtomIndex) {
            this.queryAtomIndex = queryAtomIndex;
            this.targetAtomIndex = targetAtomIndex;
        }
    }

}
