package com.beldetia.markush.composer;

import beldetia.common.util.ArrayTools;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.ReorderFragmentsAction;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.util.AtomTypeClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Heuristic method to merge fragments which contain only minor differencies into list atom fragments.
 */
final class ListAtomHeuristic {

    private final MarkushComposerOptions composerOptions;

    private final int minCommonSize;

    /**
     * Off by default, so isMergeableAtom only accepts atoms with more than one bond; terminal
     * positions never become list atoms.
     */
    private boolean terminalListAtomEnabled = false;


    public ListAtomHeuristic(MarkushComposerOptions options, boolean topLevel) {
        composerOptions = options;
        // Only consulted when list atom support is disabled; the threshold depends on whether this
        // runs on the scaffold or on nested R-group fragments.
        minCommonSize = topLevel ? composerOptions.getMinCommonSizeForScaffold() : composerOptions.getMinCommonSizeForRGroupNesting();
    }


    public void run(FragmentModel fragModel) {
        for (int rGroupId : fragModel.getRGroupIdList()) {
            List<Molecule> newFragments = run(fragModel.getFragments(rGroupId));
            fragModel.setFragments(rGroupId, newFragments, false);
        }
    }

    /**
     * Returns a new list, but surviving molecules are the input objects: a query that absorbs
     * others has its atom changed in place. Sorting first makes the merge order, and so the
     * result, independent of input order.
     */
    List<Molecule> run(List<Molecule> moleculeList) {
        List<Molecule> molecules = new ArrayList<>(moleculeList);
        ReorderFragmentsAction.sort(molecules);

        for (int queryIndex = 0; queryIndex < molecules.size(); queryIndex++) {
            int targetIndex = queryIndex + 1;
            // After a removal the next molecule shifts into targetIndex, so the index only
            // advances on a failed merge. The query is re-read each pass because it may have
            // gained list entries, and it keeps absorbing later molecules.
            while (targetIndex < molecules.size()) {
                Molecule queryMol = molecules.get(queryIndex);
                Molecule targetMol = molecules.get(targetIndex);

                if (mergeMolecules(queryMol, targetMol)) {
                    molecules.remove(targetIndex);
                } else {
                    targetIndex++;
                }
            }
        }

        return molecules;
    }

    /**
     * Tries to merge the second molecule into the first one if they describe the same structure except one atomic
     * number.
     */
    private boolean mergeMolecules(Molecule queryMol, Molecule targetMol) {
        MergeIndexes indexes = areMergeableMolecules(queryMol, targetMol);
        if (indexes == null) {
            return false;
        }

        MolAtom qAtom = queryMol.getAtom(indexes.queryAtomIndex);
        MolAtom tAtom = targetMol.getAtom(indexes.targetAtomIndex);
        if (!isMergeableAtom(tAtom) || !isMergeableAtom(qAtom)) {
            return false;
        }

        // The MCS only shows one unmatched atom on each side. Putting the target atom into a copy
        // of the query and requiring an exact duplicate rejects pairs that differ in other ways.
        // The query is changed only after this passes, so a failed check leaves it untouched.
        Molecule clone = queryMol.clone();
        clone.getAtom(indexes.queryAtomIndex).set(tAtom);
        if (!DuplicateChecker.areDuplicates(targetMol, clone, false)) {
            return false;
        }

        // 128: list atom
        if (qAtom.getAtno() != MolAtom.LIST) {
            //not yet a list --> turn it into
            MolAtom listAtom = new MolAtom(MolAtom.LIST);
            listAtom.setList(new int[]{qAtom.getAtno()});
            qAtom.set(listAtom);
        }

        // getSortedUnion needs sorted inputs, so both lists are sorted first; the union also drops
        // elements present in both.
        if (tAtom.getAtno() == MolAtom.LIST) {
            int[] queryList = qAtom.getList();
            int[] targetList = tAtom.getList();
            Arrays.sort(queryList);
            Arrays.sort(targetList);
            qAtom.setList(ArrayTools.getSortedUnion(queryList, targetList));
        } else {
            // Keeps the list free of repeated atomic numbers when the same element is merged
            // twice.
            if (!ArrayUtils.contains(qAtom.getList(), tAtom.getAtno())) {
                //atom number of target atom is not yet in the list
                int[] newList = ArrayUtils.add(qAtom.getList(), tAtom.getAtno());
                qAtom.setList(newList);
            }
        }

        return true;
    }


    /**
     * Checks whether two molecules are mergeable.
     * <p>
     * Two molecules are eligible for merge if they
     * <ol>
     * <li> have the same atom and bond counts
     * <li> they can be matched to each other
     * <li> there is only one unmatched atom in each of them (excluding 'attach any atom' pseudo atoms)
     * </ol>
     *
     * @param queryMol  The first molecule to be merged.
     * @param targetMol The second molecule to be merged into the first one.
     * @return The indexes of non matching atoms or null if molecules are not eligible for merge.
     */
    private MergeIndexes areMergeableMolecules(Molecule queryMol, Molecule targetMol) {
        // Cheap count check that avoids an MCS search for pairs that cannot differ by just one
        // atom.
        if ((queryMol.getAtomCount() != targetMol.getAtomCount()) || (queryMol.getBondCount() != targetMol.getBondCount())) {
            return null;
        }

        if (composerOptions.getListAtomSupport().isDisabled()) {
            // The common part is every atom except attachment points and the single differing
            // atom. For example, 8 atoms with 2 attachments give 5.
            int commonSize = queryMol.getAtomCount() - MoleculeUtils.getAttachmentAtomCount(queryMol) - 1;
            if (commonSize < minCommonSize) {
                return null;
            }
        }

        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(MCS_SEARCH_OPTIONS);
        mcs.setMolecules(queryMol, targetMol);
        // Prunes before the full search. For example, with 10 bonds an upper bound below 7 is
        // rejected without calling find().
        if (mcs.calculateUpperBound() < queryMol.getBondCount() - 3) {
            //not enough common bond to merge
            return null;
        }

        McsSearchResult mcsResult = mcs.find();

        int queryAtomIndex = getUnmatchedNonAttachmentAtomIndex(queryMol, mcsResult.getAtomMapping());
        int targetAtomIndex = getUnmatchedNonAttachmentAtomIndex(targetMol, mcsResult.getAtomReverseMapping());

        // Null unless each side has exactly one unmatched non-attachment atom.
        return (queryAtomIndex == -1 || targetAtomIndex == -1) ? null : new MergeIndexes(queryAtomIndex, targetAtomIndex);
    }

    /**
     * Returns the index of the only unmatched atom that is not an attachment point. Returns -1
     * when there is none or more than one; unmatched entries in atomMap are -1.
     */
    private static int getUnmatchedNonAttachmentAtomIndex(Molecule mol, int[] atomMap) {
        int result = -1;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            // 138: attachment pseudo atom
            if (atomMap[i] == -1 && mol.getAtom(i).getAtno() != 138) {
                if (result != -1) {
                    return -1;
                }
                result = i;
            }
        }

        return result;
    }

    private boolean isMergeableAtom(MolAtom atom) {
        int atno = atom.getAtno();
        // Hydrogen is excluded, while existing list atoms are accepted so a list can keep growing.
        boolean mergeableType = (AtomTypeClassifier.isChemicalAtom(atno) && atno != 1) || atno == MolAtom.LIST;
        // Any charge, isotope, radical or explicit valence makes the atom ineligible.
        boolean hasAttribute = atom.getCharge() != 0
                || atom.getMassno() != 0
                || atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL
                || atom.getValenceProp() > -1;
        return mergeableType
                && !hasAttribute
                && (terminalListAtomEnabled || atom.getBondCount() > 1);
    }


    private static class MergeIndexes {

        final int queryAtomIndex;

        final int targetAtomIndex;

        public MergeIndexes(int queryAtomIndex, int targetAtomIndex) {
            this.queryAtomIndex = queryAtomIndex;
            this.targetAtomIndex = targetAtomIndex;
        }
    }


    private static McsSearchOptions initMcsSearchOption() {
        McsSearchOptions.Builder builder = new McsSearchOptions.Builder(ComposerUtils.DEFAULT_MCS_OPTIONS);
        // The common part may be disconnected, since removing the differing atom can split the
        // shared structure into pieces.
        builder.connectedMode(false);
        builder.exactQueryAtomMatching(true);
        builder.ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS);
        return builder.build();
    }

    private static final McsSearchOptions MCS_SEARCH_OPTIONS = initMcsSearchOption();

    void setTerminalListAtomEnabled(boolean terminalListAtomEnabled) {
        this.terminalListAtomEnabled = terminalListAtomEnabled;
    }
}
