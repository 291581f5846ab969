/*
 * Builds structure editors and runs claim actions for a GuiFragmentModel's scaffold and R-group
 * fragment lists. Editor factories attach checkers, addition and removal policies and a save
 * action. Save actions go through setFragmentSubList, which adds attachment points and splices the
 * new molecules into the fragment list. When a Markush structure is received, its fragments are
 * merged into a model copy that is then applied with one set call. Include, exclude and remove
 * work on cloned fragments or on a model copy and write the result back, and all claim actions
 * need the model to have a current claim id.
 */
package com.beldetia.markush.editor.model;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.gui.util.FusedStructureEditor;
import com.beldetia.markush.gui.util.SingleStructureEditor;
import com.beldetia.markush.gui.util.StructureEditor;
import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.model.ClaimsFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.ClaimUtils;
import com.beldetia.markush.util.FragmentMatcher;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentFixer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no state of its own; every method reads and writes only the GuiFragmentModel passed to it.
 */
public class FragmentModelEditor {
    /**
     * HTML message for the UserActionException thrown when include is refused because a selected
     * fragment is not included in the root claim.
     */
    private static final String CANNOT_INCLUDE_SPECIFIC_FRAGMENT_MESSAGE = ""
            + "<html>One or more selected fragments have been generalized with one of the<br/>"
            + "<i>Replace with More General/Specific</i> actions.<br/><br/>"
            + "<i>Include</i> action cannot be used for such fragments.<br/><br/>"
            + "Use the <i>Change Inclusion...</i> action to modify their inclusion.</html>";
    /**
     * Used by checkThatExclusionWillNotMakeFragmentsExcludedEverywhere, so it is shared by
     * fragment exclusion and R-group exclusion.
     */
    private static final String CANNOT_EXCLUDE_FRAGMENT_EVERYWHERE_MESSAGE = ""
            + "<html>One or more selected fragments would become<br/>"
            + "excluded everywhere as the result of this action.<br/><br/>"
            + "<i>Exclude</i> action cannot be used in these cases.<br/><br/>"
            + "Use the <i>Remove</i> action to completely remove such fragments"
            + " or the<br/><i>Change Inclusion...</i> action to see and modify their inclusion.</html>";
    /**
     * Returned by the consistency checkers as the rejection text; an empty Optional from a checker
     * means the input is accepted.
     */
    private static final String MORE_GENERAL_FRAGMENT_IS_INCONSISTENT_MESSAGE = ""
            + "This general fragment does not represent all of the more specific fragments.";
    private static final String MORE_SPECIFIC_FRAGMENTS_ARE_INCONSISTENT_MESSAGE = ""
            + "One or more fragments do not match the more general fragment.";

    /**
     * Rejects only an RgMolecule that defines at least one R-group; a plain Molecule, or an
     * RgMolecule with zero R-groups, passes.
     */
    private static final StructureEditor.Checker NOT_MARKUSH_CHECKER = mol -> {
        return isMarkush(mol) ? Optional.of("Markush structures cannot be accepted here.") : Optional.empty();
    };

    /**
     * Accepts only input whose getFragCount(1) is exactly 1, so the save action receives a single
     * general fragment.
     */
    private static final StructureEditor.Checker REPLACE_WITH_MORE_GENERAL_SINGLE_FRAGMENT_CHECKER = mol -> {
        return mol.getFragCount(1) != 1
                ? Optional.of("When replacing fragments with a more general one, exactly 1 fragment must be given.")
                        : Optional.empty();
    };

    /**
     * Rejects input with any atom whose atomic number is MolAtom.RGROUP.
     */
    private static final StructureEditor.Checker DOES_NOT_CONTAIN_RATOMS_CHECKER = mol -> {
        return containsRatoms(mol) ? Optional.of("Fragments containing nested R-groups are not accepted here.")
                : Optional.empty();
    };

    private FragmentModelEditor() {
    }

    /**
     * A Markush input replaces the scaffold and also appends its R-group fragments to a copy of
     * the model. Any other input replaces only the scaffold, and an RgMolecule with no R-groups is
     * first unwrapped to its root.
     */
    public static StructureEditor getScaffoldEditor(GuiFragmentModel fragModel) {
        SingleStructureEditor editor = new SingleStructureEditor(fragModel.getScaffold());
        editor.setSaveAction(molecule -> {
            if (isMarkush(molecule)) {
                RgMolecule markush = (RgMolecule) molecule;
                // The copy collects both the new scaffold and the merged fragments, so fragModel
                // changes through a single set call.
                ClaimsFragmentModel newFragModel = new BasicClaimsFragmentModel(fragModel);
                newFragModel.setScaffold(markush.getRoot());
                mergeFragments(markush, newFragModel);
                fragModel.set(newFragModel);
            } else {
                Molecule root = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
                fragModel.setScaffold(root);
            }
            // Runs after either branch, so the scaffold is selected after every save.
            fragModel.getSelectionModel().selectScaffold();
        });
        return editor;
    }

    private static boolean isMarkush(Molecule molecule) {
        return molecule instanceof RgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0;
    }

    public static FusedStructureEditor getFragmentAdder(GuiFragmentModel fragModel, int rgroupId) {
        // Inserting at index getFragmentCount appends the new fragments after the last existing
        // one.
        return getFragmentInserter(fragModel, rgroupId, fragModel.getFragmentCount(rgroupId));
    }

    public static FusedStructureEditor getFragmentInserter(GuiFragmentModel fragModel, int rgroupId, int index) {
        // The window [index, index) is empty and the BitSet has no bits set, so the editor opens
        // with no fragments and the save splices the new ones in at index.
        return getFragmentEditor(fragModel, rgroupId, index, index, new BitSet());
    }

    /**
     * Indices need not be contiguous. Example: indices 3 and 5 give fromIndex 3 and bits {0, 2};
     * toIndex is 6, so fragment 4 lies in the window but is not marked for editing. Duplicate
     * indices set the same bit.
     */
    public static FusedStructureEditor getFragmentEditor(GuiFragmentModel fragModel, int rgroupId, int... indices) {
        if (indices.length == 0) {
            return getFragmentAdder(fragModel, rgroupId);
        }
        int fromIndex = Arrays.stream(indices).min().getAsInt();
        BitSet bitSet = new BitSet();
        Arrays.stream(indices)
                .map(i -> i - fromIndex)
                .forEach(bitSet::set);
        // BitSet.length() is the highest set bit plus one, so toIndex is the largest index plus
        // one.
        int toIndex = fromIndex + bitSet.length();
        return getFragmentEditor(fragModel, rgroupId, fromIndex, toIndex, bitSet);
    }

    private static FusedStructureEditor getFragmentEditor(
            GuiFragmentModel fragModel, int rgroupId, int fromIndex, int toIndex,
            BitSet indicesOfSubListToEdit) {
        // subList returns a view of the model's list, and it is bounded by the window computed by
        // the caller.
        List<Molecule> fragments = fragModel.getFragments(rgroupId).subList(fromIndex, toIndex);
        FusedStructureEditor editor = new FusedStructureEditor(fragments, indicesOfSubListToEdit);
        editor.setAdditionPolicy(getAdditionPolicy(fragModel));
        editor.setRemovalPolicy(getRemovalPolicy(fragModel));
        editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
        // newList replaces the whole window [fromIndex, toIndex), not only the positions marked in
        // the BitSet.
        editor.setSaveAction((newList, receivedMarkush) -> {
            int oldFragCount = fragModel.getFragmentCount(rgroupId);
            setFragmentSubList(fragModel, rgroupId, fromIndex, toIndex, newList, receivedMarkush);
            int newFragCount = fragModel.getFragmentCount(rgroupId);
            // The window end is shifted by the change in count. Example: window [3, 6), 10
            // fragments before and 11 after gives last 6, so fragments 3 to 6 are selected.
            int lastOfNewSelection = toIndex - 1 + (newFragCount - oldFragCount);
            fragModel.getSelectionModel().selectFragments(rgroupId, fromIndex, lastOfNewSelection);
        });
        return editor;
    }

    public static FusedStructureEditor getRgroupEditor(GuiFragmentModel fragModel, int rgroupId) {
        List<Molecule> fragments = fragModel.getFragments(rgroupId);
        // The current claim's isIncluded is passed where the sublist editors pass an index BitSet.
        FusedStructureEditor editor = new FusedStructureEditor(fragments, fragModel.getCurrentClaim()::isIncluded);
        editor.setAdditionPolicy(getAdditionPolicy(fragModel));
        editor.setRemovalPolicy(getRemovalPolicy(fragModel));
        editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
        editor.setSaveAction((newList, receivedMarkush) -> {
            int oldFragCount = fragModel.getFragmentCount(rgroupId);
            setFragmentSubList(fragModel, rgroupId, 0, oldFragCount, newList, receivedMarkush);
            int newFragCount = fragModel.getFragmentCount(rgroupId);
            // The selection is cleared only when the count changed, because the old selected
            // indices may then point at different fragments.
            if (newFragCount != oldFragCount) {
                fragModel.getSelectionModel().getListSelectionModel(rgroupId).clearSelection();
            }
        });
        return editor;
    }

    /**
     * Each selected fragment must be included in the current claim and in at least one child
     * claim, must be included in every claim of the ancestry, and must have no R atoms. The
     * current claim must also have at least one child.
     */
    public static StructureEditor getEditorToReplaceWithMoreGeneral(GuiFragmentModel fragModel, int rgroupId, int... indices)
            throws UserActionException {
        if (indices.length == 0) {
            throw new IllegalArgumentException("Cannot replace 0 fragments.");
        }
        ClaimId currentClaim = fragModel.getCurrentClaim().getClaimId()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Cannot replace fragments in a fragment model that has no claims."));
        List<ClaimId> childClaims = fragModel.getChildClaims(currentClaim);
        if (childClaims.isEmpty()) {
            throw new UserActionException("The current claim must have at least one dependent claim.");
        }
        int fromIndex = Arrays.stream(indices).min().getAsInt();
        int toIndex = Arrays.stream(indices).max().getAsInt() + 1;
        // Covers the span from the smallest to the largest index, so unselected fragments in
        // between are spliced back unchanged.
        List<Molecule> affectedInterval = MoleculeUtils.cloneMolecules(fragModel.getFragments(rgroupId)
                .subList(fromIndex, toIndex));
        // specific holds the same objects as affectedInterval, so exclusion changes made on save
        // reach the list that is written back.
        List<Molecule> specific = Arrays.stream(indices)
                .map(i -> i - fromIndex)
                .mapToObj(affectedInterval::get)
                .collect(Collectors.toList());

        List<ClaimId> ancestryOfCurrentClaim = ClaimUtils.getAncestry(fragModel, currentClaim);
        if (!(specific.stream()
                .allMatch(mol -> ClaimUtils.isIncluded(mol, currentClaim)
                              && childClaims.stream().anyMatch(id -> ClaimUtils.isIncluded(mol, id))))) {
            throw new UserActionException(
                    "All selected fragments must be included in the current claim and at least one of its dependent claims.");
        }
        if (!(specific.stream()
                .allMatch(mol -> ancestryOfCurrentClaim.stream()
                        .allMatch(id -> ClaimUtils.isIncluded(mol, id))))) {
            throw new UserActionException("The selected fragments cannot be already generalized.");
        }
        if (specific.stream().anyMatch(FragmentModelEditor::containsRatoms)) {
            throw new UserActionException("Cannot replace fragments containing nested R-groups.");
        }

        // All checkers must return an empty Optional for the input to be accepted; the consistency
        // checker is added last.
        SingleStructureEditor editor = new SingleStructureEditor();
        editor.addChecker(NOT_MARKUSH_CHECKER);
        editor.addChecker(DOES_NOT_CONTAIN_RATOMS_CHECKER);
        editor.addChecker(REPLACE_WITH_MORE_GENERAL_SINGLE_FRAGMENT_CHECKER);
        editor.addChecker(createConsistencyCheckerForMoreGeneral(fragModel, rgroupId, specific));
        editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
        editor.setSaveAction(general -> {
            // The general fragment is excluded from every claim outside the ancestry of the
            // current claim.
            ClaimUtils.setExclusion(general, ClaimUtils.getAllClaimsExcept(fragModel, ancestryOfCurrentClaim));
            // Adding the ancestry to each specific fragment's exclusion set leaves only the
            // general fragment in those claims.
            specific.forEach(mol -> ClaimUtils.modifyExclusionSet(mol, s -> s.addAll(ancestryOfCurrentClaim)));
            // The general fragment goes in front of the window. Example: indices 2 and 4 make the
            // window [2, 5) become general, f2, f3, f4, and the general fragment is selected at
            // index 2.
            setFragmentSubList(fragModel, rgroupId, fromIndex, toIndex, concat(general, affectedInterval), Optional.empty());
            fragModel.getSelectionModel().selectFragments(rgroupId, fromIndex, fromIndex);
        });
        return editor;
    }

    private static StructureEditor.Checker createConsistencyCheckerForMoreGeneral(GuiFragmentModel fragModel, int rgroupId, List<Molecule> specific) {
        return mol -> {
            // Works on a clone, and the stored specific fragments are cloned for each check, so
            // adding attachment points here changes neither the editor's molecule nor the model.
            List<Molecule> generalInList = Collections.singletonList(mol.clone());
            RgroupAttachmentFixer.addAttachmentPoints(fragModel.getMarkush(), rgroupId, generalInList, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
            return FragmentMatcher.areMatching(generalInList, MoleculeUtils.cloneMolecules(specific), false)
                    ? Optional.empty()
                    : Optional.of(MORE_GENERAL_FRAGMENT_IS_INCONSISTENT_MESSAGE);
        };
    }

    /**
     * Needs a dependent current claim. The fragment at index must be included in both the current
     * claim and its parent, must be enumerable and must have no R atoms.
     */
    public static StructureEditor getEditorToReplaceWithMoreSpecific(GuiFragmentModel fragModel, int rgroupId, int index) throws UserActionException {
        ClaimId currentClaim = fragModel.getCurrentClaim().getClaimId()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Cannot replace fragments in a fragment model that has no claims."));
        ClaimId parentClaim = fragModel.getParentClaim(currentClaim);
        if (parentClaim == null) {
            // the current claim is the root claim
            throw new UserActionException("The current claim must be a dependent claim.");
        }

        Molecule general = fragModel.getFragment(rgroupId, index).clone();

        if (!(ClaimUtils.isIncluded(general, currentClaim)
                && ClaimUtils.isIncluded(general, parentClaim))) {
            throw new UserActionException(
                    "The selected fragment must be included in the current claim and its referred claim.");
        }
        if (!MoleculeUtils.isEnumerable(general)) {
            throw new UserActionException("The selected fragment must have enumerable features.");
        }
        // Only the claims of the current subtree that already include the general fragment are
        // handed over to the new specific fragments.
        List<ClaimId> includedSubTree = ClaimUtils.getSubtree(fragModel, currentClaim).stream()
                .filter(id -> ClaimUtils.isIncluded(general, id))
                .collect(Collectors.toList());

        Collection<ClaimId> exclusionOfNewFragments = ClaimUtils.getAllClaimsExcept(fragModel, includedSubTree);
        if (containsRatoms(general)) {
            throw new UserActionException("Cannot replace fragment containing nested R-groups.");
        }
        // Opens empty with nothing marked, so the user enters only the new specific fragments.
        FusedStructureEditor editor = new FusedStructureEditor(Collections.emptyList(), new BitSet());
        editor.addChecker(NOT_MARKUSH_CHECKER);
        editor.addChecker(DOES_NOT_CONTAIN_RATOMS_CHECKER);
        editor.addChecker(createConsistencyCheckerForMoreSpecific(fragModel, rgroupId, general));
        editor.setEmptyMoleculeCreator(getEmptyMoleculeCreator(fragModel));
        editor.setSaveAction((specific, receivedMarkush) -> {
            // The general fragment is excluded from the subtree claims that the specific fragments
            // now cover.
            ClaimUtils.modifyExclusionSet(general, exclusion -> exclusion.addAll(includedSubTree));
            specific.forEach(mol -> ClaimUtils.setExclusion(mol, exclusionOfNewFragments));
            int oldFragCount = fragModel.getFragmentCount(rgroupId);
            // Replacing [index, index + 1) with the general fragment followed by the new ones
            // keeps the general fragment at index.
            setFragmentSubList(fragModel, rgroupId, index, index + 1, concat(general, specific), Optional.empty());
            int newFragCount = fragModel.getFragmentCount(rgroupId);
            // Selects the newly added fragments. Example: index 4 and 3 new fragments (10 before,
            // 13 after) select indices 5 to 7.
            fragModel.getSelectionModel().selectFragments(rgroupId, index + 1, index + newFragCount - oldFragCount);
        });
        return editor;
    }

    private static StructureEditor.Checker createConsistencyCheckerForMoreSpecific(GuiFragmentModel fragModel, int rgroupId, Molecule general) {
        return mol -> {
            // The entered molecule is split into separate fragments, and each must match the
            // general fragment once attachment points are added.
            List<Molecule> specific = StructureEditor.splitRoot(mol);
            RgroupAttachmentFixer.addAttachmentPoints(fragModel.getMarkush(), rgroupId, specific, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
            return FragmentMatcher.areMatching(Collections.singletonList(general.clone()), specific, false)
                    ? Optional.empty()
                    : Optional.of(MORE_SPECIFIC_FRAGMENTS_ARE_INCONSISTENT_MESSAGE);
        };
    }

    /**
     * Returns null when the model has no claims, or when no claim lies outside the current claim's
     * ancestry. Otherwise each added molecule gets those outside claims as its exclusion set.
     */
    private static UnaryOperator<Molecule> getAdditionPolicy(GuiFragmentModel fragModel) {
        ClaimId currentClaim = fragModel.getCurrentClaim().getClaimId().orElse(null);
        if (currentClaim == null) {
            return null;
        }
        Collection<ClaimId> exclusion = ClaimUtils.getAllClaimsExcept(fragModel, ClaimUtils.getAncestry(fragModel, currentClaim));
        if (exclusion.isEmpty()) {
            return null;
        } else {
            return mol -> {
                ClaimUtils.setExclusion(mol, exclusion);
                return mol;
            };
        }
    }

    private static UnaryOperator<Molecule> getRemovalPolicy(GuiFragmentModel fragModel) {
        GuiFragmentModel.ClaimModel currentClaim = fragModel.getCurrentClaim();
        // Null for the root claim. For any other claim, the removed molecule is excluded from the
        // current claim through ClaimUtils.exclude and returned. get() relies on a non-root claim
        // having an id.
        return currentClaim.isRoot() ? null : mol -> {
            ClaimUtils.exclude(fragModel, currentClaim.getClaimId().get(), mol);
            return mol;
        };
    }

    private static Supplier<Molecule> getEmptyMoleculeCreator(GuiFragmentModel fragModel) {
        return () -> {
            Molecule mol = new Molecule();
            // The new empty molecule receives the model's attachment order display properties
            // before it is handed to the editor.
            fragModel.setAttachmentOrderDisplayPropertiesOn(Collections.singleton(mol));
            return mol;
        };
    }

    private static void setFragmentSubList(
            GuiFragmentModel fragModel, int rgroupId, int fromIndex, int toIndex,
            List<Molecule> molecules, Optional<RgMolecule> receivedMarkush) {
        // An empty window with nothing to insert and no Markush is a no-op, so the model is not
        // touched.
        if (fromIndex == toIndex && molecules.isEmpty() && !receivedMarkush.isPresent()) {
            return;
        }
        RgMolecule markush = fragModel.getMarkush();
        // Attachment points are added before splicing, so the inserted molecules carry them into
        // the model.
        RgroupAttachmentFixer.addAttachmentPoints(markush, rgroupId, molecules, RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
        List<Molecule> oldFragmentList = fragModel.getFragments(rgroupId);
        // Builds prefix, new molecules, then suffix. Example: 6 fragments with window [2, 4) and 3
        // new ones give f0, f1, n0, n1, n2, f4, f5.
        List<Molecule> fragmentList = new ArrayList<>();
        fragmentList.addAll(oldFragmentList.subList(0, fromIndex));
        fragmentList.addAll(molecules);
        fragmentList.addAll(oldFragmentList.subList(toIndex, oldFragmentList.size()));
        if (receivedMarkush.isPresent()) {
            // The spliced list and the merged Markush fragments are both set on a copy, then
            // applied with one set call.
            ClaimsFragmentModel newFragModel = new BasicClaimsFragmentModel(fragModel);
            newFragModel.setFragments(rgroupId, fragmentList, false);
            mergeFragments(receivedMarkush.get(), newFragModel);
            fragModel.set(newFragModel);
        } else {
            fragModel.setFragments(rgroupId, fragmentList, false);
        }
    }

    /**
     * All attachment points are added in the first loop before any fragments are copied in the
     * second. Bridge R-groups are skipped, and the other groups' fragments are appended to
     * fragModel.
     */
    private static void mergeFragments(RgMolecule molecule, FragmentModel fragModel) {
        FragmentModel tempModel = new BasicFragmentModel(molecule);
        for (int rgroupId : tempModel.getRgroupIdList()) {
            RgroupAttachmentFixer.addAttachmentPoints(molecule, rgroupId, tempModel.getFragments(rgroupId), RgroupAttachmentChecker.CheckingMode.PERMISSIVE);
        }
        for (int rgId : tempModel.getRgroupIdList()) {
            if (!tempModel.isBridge(rgId)) {
                fragModel.addFragments(rgId, tempModel.getFragments(rgId));
            }
        }
    }

    public static void includeFragments(GuiFragmentModel fragModel, int rgroupId, int... indices) throws UserActionException {
        modifyExclusionOfFragments(fragModel, rgroupId, indices, true);
    }

    public static void excludeFragments(GuiFragmentModel fragModel, int rgroupId, int... indices) throws UserActionException {
        modifyExclusionOfFragments(fragModel, rgroupId, indices, false);
    }

    private static void modifyExclusionOfFragments(GuiFragmentModel fragModel, int rgroupId, int[] indices, boolean include)
            throws UserActionException {
        ClaimId claimId = requiredNonNullCurrentClaim(fragModel);
        // The list is copied and each selected entry is cloned, so the stored molecules change
        // only when setFragments runs.
        List<Molecule> fragments = new ArrayList<>(fragModel.getFragments(rgroupId));
        Arrays.stream(indices).forEach(i -> fragments.set(i, fragments.get(i).clone()));
        Molecule[] selected = Arrays.stream(indices).mapToObj(fragments::get).toArray(Molecule[]::new);
        if (include) {
            ClaimId root = fragModel.getRootClaimId();
            // Include is refused for any fragment not included in the root claim.
            if (Arrays.stream(selected).anyMatch(mol -> !ClaimUtils.isIncluded(mol, root))) {
                throw new UserActionException(CANNOT_INCLUDE_SPECIFIC_FRAGMENT_MESSAGE);
            }
        } else {
            checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(fragModel, claimId, Arrays.stream(selected));
        }
        // The list is written back only when the include or exclude call reports a change.
        if (modifyExclusion(fragModel, claimId, selected, include)) {
            fragModel.setFragments(rgroupId, fragments, false);
        }
    }

    private static boolean modifyExclusion(
            GuiFragmentModel fragModel, ClaimId claimId, Molecule[] molecules, boolean include) {
        if (include) {
            return ClaimUtils.include(fragModel, claimId, molecules);
        } else {
            return ClaimUtils.exclude(fragModel, claimId, molecules);
        }
    }

    public static void excludeRgroups(GuiFragmentModel fragModel, Collection<Integer> rgroupIds) throws UserActionException {
        ClaimId claimId = requiredNonNullCurrentClaim(fragModel);
        // Id -1 denotes the scaffold, as in removeRgroups, and is skipped because the scaffold has
        // no fragments to exclude.
        List<Integer> filteredIds =
                rgroupIds.stream().filter(id -> id != -1).collect(Collectors.toList());
        // This lazy, single-use stream is consumed only by the check below.
        Stream<Molecule> allFragments = filteredIds
                .stream()
                .map(fragModel::getFragments)
                .flatMap(Collection::stream);
        checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(fragModel, claimId, allFragments);
        // Each fragment is cloned before exclusion, and the whole list is then written back per
        // R-group.
        modifyRgroups(fragModel, filteredIds, (fm, id) -> {
            Molecule[] fragments = fm.getFragments(id)
                    .stream()
                    .map(Molecule::clone)
                    .toArray(Molecule[]::new);
            ClaimUtils.exclude(fragModel, claimId, fragments);
            fm.setFragments(id, Arrays.asList(fragments), false);
        });
    }

    /**
     * Throws when any fragment's exclusion already contains every claim outside the subtree of
     * claimId. If that set is empty, containsAll is true for each fragment, so any non-empty
     * stream throws.
     */
    private static void checkThatExclusionWillNotMakeFragmentsExcludedEverywhere(GuiFragmentModel fragModel,
            ClaimId claimId, Stream<Molecule> fragments)
            throws UserActionException {
        List<ClaimId> subtree = ClaimUtils.getSubtree(fragModel, claimId);
        Set<ClaimId> willRemainUnchanged = ClaimUtils.getAllClaimsExcept(fragModel, subtree, HashSet::new);
        if (fragments
                .anyMatch(mol -> ClaimUtils.getExclusion(mol).containsAll(willRemainUnchanged))) {
            throw new UserActionException(CANNOT_EXCLUDE_FRAGMENT_EVERYWHERE_MESSAGE);
        }
    }

    private static ClaimId requiredNonNullCurrentClaim(GuiFragmentModel fragModel) {
        // Claim actions use IllegalArgumentException here, not UserActionException, so a model
        // without claims is treated as a caller error.
        return fragModel.getCurrentClaim().getClaimId()
                .orElseThrow(() -> new IllegalArgumentException("Exclusion and inclusion are only allowed if "
                                                              + "the model has claims."));
    }

    public static void removeRgroup(GuiFragmentModel fragModel, int rgroupId) {
        removeRgroups(fragModel, Collections.singletonList(rgroupId));
    }

    public static void removeRgroups(GuiFragmentModel fragModel, Collection<Integer> rgroupIds) {
        modifyRgroups(fragModel, rgroupIds, (fm, id) -> {
            // Id -1 denotes the scaffold, which is cleared to an empty Molecule instead of being
            // removed.
            if (id == -1) {
                fm.setScaffold(new Molecule());
            } else {
                fm.removeRgroup(id);
            }
        });
    }

    /**
     * With more than one id, the action runs on a copy that is applied with one set call. With
     * exactly one id it runs directly on fragModel, and with none nothing happens.
     */
    private static void modifyRgroups(GuiFragmentModel fragModel,
            Collection<Integer> rgroupIds, BiConsumer<ClaimsFragmentModel, Integer> action) {
        if (rgroupIds.size() > 1) {
            ClaimsFragmentModel copy = new BasicClaimsFragmentModel(fragModel);
            rgroupIds.forEach(id -> action.accept(copy, id));
            fragModel.set(copy);
        } else if (rgroupIds.size() == 1) {
            action.accept(fragModel, rgroupIds.iterator().next());
        }
    }

    private static boolean containsRatoms(Molecule molecule) {
        return molecule.atoms().stream()
                .mapToInt(MolAtom::getAtno)
                .anyMatch(atno -> atno == MolAtom.RGROUP);
    }

    /**
     * Returns a new list with molecule first and the list's elements after it in order.
     */
    private static List<Molecule> concat(Molecule molecule, List<Molecule> list) {
        return Stream.concat(Stream.of(molecule), list.stream())
                .collect(Collectors.toList());
    }
}
